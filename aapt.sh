#!/bin/bash
# Called by pom.xml: puts each AAR's classes on the class path, and makes R and the resource apk with Debian's aapt.
set -e
cd target
mkdir -p classes r unpacked
res=
for a in aar/*.aar; do
  d=unpacked/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat:android.support.compat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac --release 8 -d classes $(find r -name R.java)
