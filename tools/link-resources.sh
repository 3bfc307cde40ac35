#!/usr/bin/env bash
# Unpacks the libraries that Maven copied to target/libs (jar and AAR classes into target/classes,
# the test AARs into target/test-classes) and links the app's, Capacitor's and the AARs' resources
# with aapt into the resource APK that Robolectric reads, with R classes for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res") packages=com.getcapacitor.android
for jar in "$t"/libs/*.jar; do unzip -qo "$jar" -d "$t/classes"; done
for aar in "$t"/libs/*.aar "$t"/test-libs/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */test-libs/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [[ $aar == */test-libs/* || ! -d $dir/res ]] && continue
  # aapt v1 reads no <id name="x"/> in values.
  find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
find "$t/classes" -name module-info.class -delete
aapt package -f -m --auto-add-overlay -J "$t/gen" -M src/main/AndroidManifest.xml \
  -I "$t/platform/android-all-14-robolectric-10818077.jar" "${res[@]}" --extra-packages "$packages" \
  -A "$cap/assets" -F "$t/resources.ap_"
# The committed ru/seltarel/app/R.java is the one compiled; public.xml gives its ids.
rm "$t/gen/ru/seltarel/app/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.seltarel.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
