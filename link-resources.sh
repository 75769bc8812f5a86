#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, links the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and the R classes of every library package, merges the
# assets, and writes the test_config.properties through which Robolectric finds the app (see
# ../shared/android-build.md).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
mkdir -p $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for file in $t/aar/*.aar; do
  aar=${file%.aar}
  mkdir -p $aar && (cd $aar && jar xf $file) && (cd $t/classes && jar xf $aar/classes.jar)
  if [ -n "$(ls -A $aar/res 2>/dev/null)" ]; then
    # aapt v1 does not read <id name="x"/>.
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' $aar/res/values/values.xml
    res+=(-S $aar/res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay --extra-packages $packages \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is src/main/java/com/bs1/expert/R.java, pinned by res/values/public.xml.
rm $t/generated-sources/r/com/bs1/expert/R.java
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.bs1.expert
EOF
