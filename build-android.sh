#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unzips every AAR's classes onto the class path, runs Debian's aapt over the app's and the AARs'
# resources to make R.java and a resources apk, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/generated-test-resources/com/android/tools

res_args=()
packages=()
unpack() { # $1 = aar list file, $2 = class output dir
    { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        d=$T/aars/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        # The app's own ForegroundLinearLayout replaces the one in the material library.
        skip=(); case "$d" in */material-*) skip=(-x 'com/google/android/material/internal/ForegroundLinearLayout*');; esac
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" "${skip[@]}" || true
        done
        echo "$d"
    done
}
for d in $(unpack $T/aars-main.txt $T/classes); do
    if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
unpack $T/aars-test.txt $T/test-classes > /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/resources.ap_

mkdir -p $T/assets
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sms.gallery.app
EOF
