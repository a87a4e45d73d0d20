#!/usr/bin/env bash
# Run by Maven before compiling. Fetches Capacitor's Android source from npm and, from Maven Central,
# the libraries that its build.gradle names (one by one: their POMs don't resolve together), unpacks
# their classes next to the plugin's, and links every resource and asset with Debian's aapt into
# target/resources.ap_ (read by Robolectric), writing the R classes on the way.
set -euo pipefail
mkdir -p target && cd target
mkdir -p aar classes libs
[ -d capacitor ] || (mkdir capacitor && cd capacitor && npm pack -q @capacitor/android@8.6.0 && tar xzf capacitor-android-8.6.0.tgz) >/dev/null
for lib in androidx.appcompat:appcompat:1.7.1:aar androidx.appcompat:appcompat-resources:1.7.1:aar \
  androidx.core:core:1.17.0:aar androidx.core:core-viewtree:1.0.0:aar androidx.activity:activity:1.11.0:aar \
  androidx.fragment:fragment:1.8.9:aar androidx.coordinatorlayout:coordinatorlayout:1.3.0:aar \
  androidx.webkit:webkit:1.14.0:aar androidx.customview:customview:1.0.0:aar androidx.drawerlayout:drawerlayout:1.0.0:aar \
  androidx.savedstate:savedstate:1.2.1:aar androidx.lifecycle:lifecycle-runtime:2.6.2:aar \
  androidx.lifecycle:lifecycle-viewmodel:2.6.1:aar androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1:aar \
  androidx.lifecycle:lifecycle-common:2.6.2:jar androidx.arch.core:core-runtime:2.2.0:aar androidx.arch.core:core-common:2.2.0:jar \
  androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.vectordrawable:vectordrawable-animated:1.1.0:aar \
  androidx.annotation:annotation-jvm:1.8.1:jar androidx.collection:collection-jvm:1.4.2:jar androidx.test:monitor:1.8.0:aar \
  org.apache.cordova:framework:14.0.1:aar org.jetbrains.kotlin:kotlin-stdlib:1.9.21:jar; do
  IFS=: read -r group name version type <<< "$lib"
  [ -f "libs/$name-$version.$type" ] || echo "$lib"
done | xargs -r -I{} mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact={} -DoutputDirectory=libs
cap=capacitor/package/capacitor/src/main
res=(-S $cap/res) packages=com.getcapacitor.android
for lib in libs/*; do
  case $lib in
    *.jar) unzip -qo "$lib" -x 'META-INF/*' -d classes; continue ;;
  esac
  d=aar/$(basename "$lib" .aar)
  rm -rf "$d"
  unzip -qo "$lib" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -f "$d/res/values/values.xml" ] || continue
  # aapt knows neither <id name=.../> nor API 31's android:lStar.
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' -e '/android:lStar/d' "$d/res/values/values.xml"
done
rm -rf assets && mkdir -p assets generated-sources/r && cp -r $cap/assets/. ../src/test/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages "$packages" -F resources.ap_
