#!/bin/bash
# Fetches and unpacks the androidx AARs (their POMs don't resolve), and links all resources with
# Debian's aapt into R classes and the APK that Robolectric loads.
set -e
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
AARS="androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 androidx.core:core:1.15.0
androidx.activity:activity:1.9.2 androidx.fragment:fragment:1.8.4 androidx.coordinatorlayout:coordinatorlayout:1.2.0
androidx.webkit:webkit:1.12.1 androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1
androidx.lifecycle:lifecycle-livedata-core:2.6.1 androidx.savedstate:savedstate:1.2.1 androidx.arch.core:core-runtime:2.2.0
androidx.loader:loader:1.0.0 androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0 androidx.interpolator:interpolator:1.0.0
androidx.annotation:annotation-experimental:1.4.1 androidx.tracing:tracing:1.2.0 org.apache.cordova:framework:10.1.1
androidx.test:monitor:1.8.0"
cp $CAP/assets/native-bridge.js src/main/assets/public/capacitor-bridge.js
res=(-S src/main/res -S $CAP/res) pkgs=com.getcapacitor.android
for a in $AARS; do
  IFS=: read -r g n v <<< "$a"; d=$T/aar/$n-$v
  [ -f $d.aar ] || mvn -B -q -ntp org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a:aar -DoutputDirectory=$T/aar
  rm -rf $d; unzip -q $d.aar -d $d
  [ ! -f $d/classes.jar ] || unzip -q -o $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# android:lStar (API 31) is missing from Debian's framework-res: a tiny "android" package declares it.
mkdir -p $T/lstar/res/values
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
rm -rf $T/assets $T/gen; mkdir -p $T/assets $T/gen
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk -A $T/assets -J $T/gen -F $T/app.apk \
  2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
rm $T/gen/com/synotec/brasil/R.java  # the app's own R.java is kept
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.synotec.brasil
END
