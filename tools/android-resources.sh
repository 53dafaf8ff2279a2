#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of each AAR dependency on the
# class path, makes R.java for the app and every library package with Debian's aapt, and tells
# Robolectric where the app's manifest and resource APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# R packages that the app's own code imports besides the manifest package.
APP_R_PACKAGES="com.selrovik.mycloud audioplayer audioplayer.bridge resources ly.img.android ly.img.android.pesdk.ui ly.img.android.pesdk.ui.all ly.img.android.pesdk.ui.frame ly.img.android.pesdk.ui.text ly.img.android.pesdk.assets.frame.basic"

# Unpacked again (with the classes compiled before) only when the set of AARs changes.
stamp=$T/aar-unpacked/.stamp
if [ "$(cat "$stamp" 2>/dev/null)" != "$(ls $T/aar)" ]; then
  rm -rf $T/aar-unpacked $T/classes
  mkdir -p $T/aar-unpacked $T/classes
  for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d $T/classes -x 'META-INF/*' 'module-info.class' 2>/dev/null; fi
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt (Android 10) reads neither <id name=.../> nor the API 31 attribute lStar, and
      # refuses a format given again for a framework attribute.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#android:lStar="[^"]*"##g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' {} +
    fi
  done
  ls $T/aar > "$stamp"
fi

res_args=(-S src/main/res)
packages=$APP_R_PACKAGES
for d in $T/aar-unpacked/*/; do
  [ -d "$d/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  res_args+=(-S "$d/res")
  packages="$packages $pkg"
done

rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r $T/android
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(echo $packages | tr ' ' ':')" \
  -F $T/android/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
EOF
