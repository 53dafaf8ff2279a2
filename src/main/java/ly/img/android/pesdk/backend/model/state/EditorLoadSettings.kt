package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.ApplicationContextProvider
import ly.img.android.ResIds
import ly.img.android.pesdk.annotations.LegacyEvent
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Manage settings, which are needed to load the source into the PESdk.
 *
 * There are some states which contain information about what the decoder
 * has decoded and which setting has been used. These are also optimised
 * informations like a [preview image][getPreviewImage].
 *
 */
open class EditorLoadSettings : ImglySettings {

    /**
     * The settings of the [EditorLoadSettings]
     */
    private val settings: LoadSettings by lazy { getStateModel(LoadSettings::class.java) }

    /**
     * The result state of the settings
     */
    private val state: LoadState by lazy { getStateModel(LoadState::class.java) }

    /**
     * The source from which the image was loaded
     */
    var imageSource: Uri?
        get() = settings.source
        set(value) {
            // Writes through to the LoadSettings model, which is fetched lazily on first access.
            settings.source = value
        }

    /**
     * Get a already decoded small version representation of the source image
     *
     * @see getPreviewImage
     */
    open val previewImage: Bitmap
        get() = getPreviewImage(DEFAULT_IMAGE_SOURCE)

    /**
     * The image format of the decoded image-source
     */
    val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * Flag that says the image source is broken
     */
    val isSourceBroken: Boolean
        get() = state.sourceType === LoadState.SourceType.BROKEN

    /**
     * Always false, so these load settings never count as changed from their defaults.
     */
    override fun hasNonDefaults(): Boolean = false


    /**
     * The real dimensions are the bounds used by isRectOutsideTheRawImage, not sourceWidth and
     * sourceHeight.
     */
    val realImageSourceWidth: Int
        get() = state.sourceSize.realWidth

    val realImageSourceHeight: Int
        get() = state.sourceSize.realHeight

    /**
     * Return the width of the source
     *
     * @return the image width
     */
    val sourceWidth: Int
        get() = state.sourceSize.width

    /**
     * Return the height of the source
     *
     * @return the image height
     */
    val sourceHeight: Int
        get() = state.sourceSize.height

    /**
     * @return the rotation in degrees of the source file
     */
    val sourceAngle: Int
        get() = state.sourceSize.rotation

    /**
     * Return the aspect ratio. (e.g. 16.0 / 9 or 640.0 / 480.0)
     * [sourceWidth] / [sourceHeight]
     */
    val imageAspect: Double
        get() = state.sourceSize.aspect

    override fun describeContents(): Int = 0

    /**
     * Test if the source has a non-zero size.
     */
    open fun hasSize(): Boolean = !state.sourceSize.isZero

    /**
     * Test if a chunk rect is outside of the image bounds
     *
     * @param chunkRect rect to compare
     * @return true if it is out side of image
     */
    open fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean =
            !isSourceBroken && (chunkRect.width() < 2 || chunkRect.height() < 2 || chunkRect.right <= 0
                    || chunkRect.bottom <= 0 || chunkRect.left >= realImageSourceWidth
                    || chunkRect.top >= realImageSourceHeight)

    /**
     * Get a already decoded small version representation of the source image.
     *
     * If the loaded source can not deliver one, the [fallback] image source is decoded instead.
     *
     * @param fallback an alternative image source as you like
     * @see ImageSource.create
     */
    open fun getPreviewImage(fallback: ImageSource): Bitmap {
        val displayMetrics = ApplicationContextProvider.getAppResource().displayMetrics
        // 64 dp in pixels for the fallback preview, e.g. density 2.625 gives 64 * 2.625 = 168, so
        // 168 x 168.
        val dpi = (64 * displayMetrics.density).roundToInt()

        // The loaded source is asked for 64 x 64 raw pixels, without scaling by screen density.
        var bitmap = state.imageSource?.getBitmap(64, 64, false)

        if (bitmap == null) {
            bitmap = fallback.getBitmap(dpi, dpi, false)
        }

        if (bitmap == null) {
            // Last resort when neither source yields a bitmap. The copy gives the caller its own
            // mutable ARGB_8888 bitmap, so the shared NOTHING_BITMAP is never handed out.
            bitmap = BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
        }

        return bitmap
    }

    /**
     * Returns this, so calls can be chained.
     */
    open fun setImageSource(imagePath: Uri): EditorLoadSettings {
        return setSource(imagePath)
    }

    private fun setSource(uri: Uri): EditorLoadSettings {
        settings.source = uri
        return this
    }

    constructor()

    protected constructor(parcel: Parcel) : super(parcel)

    object Event {
        /**
         * The source of the image.
         */
        @LegacyEvent(original = "LoadSettings.SOURCE")
        const val SOURCE_IMAGE = "EditorLoadSettings_SOURCE_IMAGE"

        /**
         *  Informations about the loaded image
         */
        @LegacyEvent(original = "LoadState.SOURCE_INFO")
        const val SOURCE_IMAGE_INFO = "EditorLoadSettings_SOURCE_IMAGE_INFO"

        /**
         * Event will be triggered if the image was broken
         */
        @LegacyEvent(original = "LoadState.SOURCE_IS_BROKEN")
        const val IMAGE_IS_BROKEN = "EditorLoadSettings_IMAGE_IS_BROKEN"
    }

    companion object {
        /**
         * Dpi for previews.
         */
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64

        /**
         * Created once with the companion object. It is only decoded when the loaded source gives
         * no preview.
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(ResIds.defaultImage)

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            // Goes through the protected Parcel constructor, so super restores the stored state.
            override fun createFromParcel(source: Parcel): EditorLoadSettings = EditorLoadSettings(source)

            override fun newArray(size: Int) = arrayOfNulls<EditorLoadSettings?>(size)
        }
    }
}
