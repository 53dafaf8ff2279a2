/*
 * Adds four frame assets to the FrameAsset map of the holder's AssetConfig, all inside the
 * constructor, so creating an instance is what registers them. Each asset pairs an id with a
 * CustomPatchFrameAsset built from a layout mode and four FrameImageGroup values in the order top,
 * left, right, bottom. A float is passed last. The top and bottom groups hold one drawable each
 * with a tile mode. Each side group holds a start corner, a middle edge, a tile mode and an end
 * corner.
 */
package ly.img.android.pesdk.assets.frame.basic;

import static ly.img.android.pesdk.backend.decoder.ImageSource.create;

import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset;
import ly.img.android.pesdk.backend.frame.FrameImageGroup;
import ly.img.android.pesdk.backend.frame.FrameLayoutMode;
import ly.img.android.pesdk.backend.frame.FrameTileMode;
import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

public final class INIT {
  public INIT(SettingsHolderInterface holder) {
    // All four add calls below write into this one map.
    ConfigMap configMap = holder.getSettingsModel(AssetConfig.class).getAssetMap(FrameAsset.class);
    // This is the only frame here with HorizontalInside layout and Repeat tiling on its top and
    // bottom edges. Its last argument, 0.075f, differs from the 0.1f the other three pass. Its
    // side groups still Stretch the left and right edges between the corner drawables.
    configMap.add(new FrameAsset("imgly_frame_dia",
      new CustomPatchFrameAsset(FrameLayoutMode.HorizontalInside,
        new FrameImageGroup(create(R.drawable.imgly_frame_dia_top), FrameTileMode.Repeat),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_dia_top_left),
          create(R.drawable.imgly_frame_dia_left),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_dia_bottom_left)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_dia_top_right),
          create(R.drawable.imgly_frame_dia_right),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_dia_bottom_right)),
        new FrameImageGroup(create(R.drawable.imgly_frame_dia_bottom), FrameTileMode.Repeat)),
      0.075f));

    // Uses VerticalInside layout with Stretch on all four edges and 0.1f as the last argument, the
    // same setup as the two passepartout frames below.
    configMap.add(new FrameAsset("imgly_frame_art_decor",
      new CustomPatchFrameAsset(FrameLayoutMode.VerticalInside,
        new FrameImageGroup(create(R.drawable.imgly_frame_art_decor_top), FrameTileMode.Stretch),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_art_decor_top_left),
          create(R.drawable.imgly_frame_art_decor_left),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_art_decor_bottom_left)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_art_decor_top_right),
          create(R.drawable.imgly_frame_art_decor_right),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_art_decor_bottom_right)),
        new FrameImageGroup(create(R.drawable.imgly_frame_art_decor_bottom), FrameTileMode.Stretch)),
      0.1f));

    // Built the same way as the art decor frame but from the black passepartout drawables.
    configMap.add(new FrameAsset("imgly_frame_black_passepartout",
      new CustomPatchFrameAsset(FrameLayoutMode.VerticalInside,
        new FrameImageGroup(
          create(R.drawable.imgly_frame_black_passepartout_top), FrameTileMode.Stretch),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_black_passepartout_top_left),
          create(R.drawable.imgly_frame_black_passepartout_left),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_black_passepartout_bottom_left)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_black_passepartout_top_right),
          create(R.drawable.imgly_frame_black_passepartout_right),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_black_passepartout_bottom_right)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_black_passepartout_bottom), FrameTileMode.Stretch)),
      0.1f));

    // Same structure again with the wood passepartout drawables; the side groups run top corner,
    // edge, bottom corner.
    configMap.add(new FrameAsset("imgly_frame_wood_passepartout",
      new CustomPatchFrameAsset(FrameLayoutMode.VerticalInside,
        new FrameImageGroup(
          create(R.drawable.imgly_frame_wood_passepartout_top), FrameTileMode.Stretch),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_wood_passepartout_top_left),
          create(R.drawable.imgly_frame_wood_passepartout_left),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_wood_passepartout_bottom_left)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_wood_passepartout_top_right),
          create(R.drawable.imgly_frame_wood_passepartout_right),
          FrameTileMode.Stretch,
          create(R.drawable.imgly_frame_wood_passepartout_bottom_right)),
        new FrameImageGroup(
          create(R.drawable.imgly_frame_wood_passepartout_bottom), FrameTileMode.Stretch)),
      0.1f));
  }
}
