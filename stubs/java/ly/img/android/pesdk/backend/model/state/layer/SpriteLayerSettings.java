// Stand-in for the editor SDK's SpriteLayerSettings (the SDK is not served): the settings of a
// sticker-like layer, placed, turned, flipped and coloured.
package ly.img.android.pesdk.backend.model.state.layer;

import android.graphics.ColorMatrix;
import android.os.Parcel;

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;

public abstract class SpriteLayerSettings extends AbsLayerSettings {
    protected SpriteLayerSettings() {
        super(null);
    }

    protected SpriteLayerSettings(Parcel parcel) {
        super(parcel);
    }

    public abstract float getScaleDownFactor();

    public abstract int getTintColor();

    public abstract int getInkColor();

    public abstract ColorMatrix getColorMatrix();

    public abstract SpriteLayerSettings setColorMatrix(ColorMatrix filter);

    public abstract boolean isHorizontalFlipped();

    public abstract SpriteLayerSettings flipHorizontal();

    public abstract SpriteLayerSettings flipVertical();

    public abstract void setStickerInk(int color);

    public abstract void setStickerTint(int color);

    public abstract double getStickerX();

    public abstract double getStickerY();

    public abstract float getStickerRotation();

    public abstract SpriteLayerSettings setPosition(double x, double y, float rotation, double size);

    public abstract SpriteLayerSettings setStickerRotation(float rotation);
}
