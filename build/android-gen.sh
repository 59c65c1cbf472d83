#!/bin/sh
# Build step (exec-maven-plugin, generate-sources): unpacks the AAR dependencies into
# target/classes, makes R and target/resources.ap_ with aapt, and compiles src/main/aidl.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/aidl
RES=""
PKGS=""
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -oq "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES --auto-add-overlay --extra-packages "${PKGS#:}" $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
# The same resources with the device stand-in's overlay first (its paths lead into its root):
# what the tests and the start command run with.
aapt package -f -M src/main/AndroidManifest.xml -S stubs/device/res \
  -S src/main/res $RES --auto-add-overlay $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/test-resources.ap_
if [ -d src/main/aidl ]; then
  INC="-Isrc/main/aidl"
  [ -d src/main/aidl-framework ] && INC="$INC -Isrc/main/aidl-framework"
  for f in $(find src/main/aidl -name '*.aidl'); do
    grep -q '^parcelable' "$f" || aidl --lang=java $INC -o$T/generated-sources/aidl "$f"
  done
fi
