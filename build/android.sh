#!/usr/bin/env bash
# Makes the Android parts that Maven cannot: the pom's parent build fetches the AARs into
# target/aars, and this script unpacks their classes into target/android-libs.jar and links their
# res, Capacitor's and the app's with Debian's aapt into R classes and the resource APK that
# Robolectric loads (target/app-res.apk, named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/android-libs" "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/android-libs" "$T/aar" "$T/generated-sources/r" "$T/assets"

res_args=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$T/aar/$name"
  for jar in "$T/aar/$name"/classes.jar "$T/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/android-libs"
  done
  [ -d "$T/aar/$name/res" ] && res_args+=(-S "$T/aar/$name/res")
  package=$(grep -o 'package="[^"]*"' "$T/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)
  # The first commit holds this library's R.
  [ "$package" = androidx.coordinatorlayout ] || packages+=":$package"
done
(cd "$T/android-libs" && jar cf "$T/android-libs.jar" .)

# framework-res.apk is API 29 and this aapt is older than the libraries: core's API 31 attribute
# lStar is dropped, constraintlayout's formats for framework attributes that aapt takes as new
# definitions are dropped, and <id> tags are written as <item type="id">.
sed -i '/android:lStar/d' "$T"/aar/core-1.*/res/values/values.xml
sed -i 's/<attr format="[a-z]*" name="android:/<attr name="android:/' "$T"/aar/constraintlayout-*/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' "$T"/aar/*/res/values/values.xml

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.fendator.capacitor --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/app-res.apk"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.fendator.capacitor
PROPS
