#!/bin/sh
# Build step (exec-maven-plugin, generate-sources): unpacks the AAR dependencies into
# target/classes, makes R and target/resources.ap_ with aapt (and the test resources with the
# stand-ins' overlay and signing certificate), and compiles src/main/aidl.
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
# Stand-in for the maker's signing, for runs here only: a key pair and self-signed certificate
# made when missing. The device stand-in signs mod manifests and TFTF images with the key; only
# the test resources carry the certificate (flash_certs/, listed in stubs/device/res).
KS=$T/standin-signing.p12
CERT=$T/standin-assets/flash_certs/standin-signing.cer
mkdir -p $T/standin-assets/flash_certs
if [ ! -f $KS ]; then
  rm -f $CERT
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias standin-signing \
    -dname "CN=Stand-in signing key" -validity 3650 -storetype PKCS12 -keystore $KS \
    -storepass standin -keypass standin -noprompt
fi
[ -f $CERT ] || keytool -exportcert -alias standin-signing -keystore $KS -storepass standin \
  -file $CERT
# The same resources with the device stand-in's overlay first (its paths lead into its root):
# what the tests and the start command run with.
aapt package -f -M src/main/AndroidManifest.xml -S stubs/device/res \
  -S src/main/res $RES --auto-add-overlay $ASSETS -A $T/standin-assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/test-resources.ap_
if [ -d src/main/aidl ]; then
  INC="-Isrc/main/aidl"
  [ -d src/main/aidl-framework ] && INC="$INC -Isrc/main/aidl-framework"
  for f in $(find src/main/aidl -name '*.aidl'); do
    grep -q '^parcelable' "$f" || aidl --lang=java $INC -o$T/generated-sources/aidl "$f"
  done
fi
