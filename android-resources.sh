#!/bin/sh
# Run by the build (pom.xml): puts each AAR's classes on the class path, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt, makes the library packages' R classes
# and tells Robolectric where the linked resources are.
set -e
capacitor="$1"
target="$PWD/target"
rm -rf "$target/aar" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=""
packages="com.getcapacitor.android"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
  done
  if [ -d "$dir/res" ]; then
    # aapt2-only syntax that Debian's aapt (API 29) can't read.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>||g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p "$target/assets"
cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's own R.java stays in src/main/java; res/values/public.xml keeps its ids.
rm -f "$target/generated-sources/r/com/lorvitia/studio/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.lorvitia.studio
PROPS
