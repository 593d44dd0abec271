#!/bin/sh
# Builds what the Android Gradle plugin would: unpacks the AARs that Maven copied, puts their
# classes on the class path, turns the .aidl files into Java and makes R (app, lib.common.media
# and every AAR with resources) and the resource APK that Robolectric reads, with Debian's aapt.
set -e
base="$1"
target="$2"
aar="$target/aar"
classes="$target/classes"
gen="$target/generated-sources"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$gen/r" "$gen/aidl" "$target/test-classes/com/android/tools"

res_args=""
packages="lib.common.media"
for f in "$aar"/*.aar; do
    [ -e "$f" ] || continue
    d="${f%.aar}"
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    rm -f "$f"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
    for j in "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args="$res_args -S $d/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# AIDL interfaces of the app
aidl_src="$base/src/main/aidl"
if [ -d "$aidl_src" ]; then
    find "$aidl_src" -name '*.aidl' | while read -r a; do
        aidl -I"$aidl_src" -o"$gen/aidl" "$a"
    done
fi

assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$gen/r" -F "$target/resources.ap_" --extra-packages "$packages" \
    -S "$base/src/main/res" $res_args $assets

manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$manifest_pkg
PROPS
