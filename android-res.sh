#!/usr/bin/env bash
# The Android resource step of the build, run by the parent pom in a module's folder:
# unpacks each AAR in target/aars, puts its classes into target/classes, makes R and the
# resource package target/<name>.ap_ with Debian's aapt, and tells Robolectric where they are.
# Usage: android-res.sh <package> <name>
set -euo pipefail
pkg=$1 name=$2 t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() extra=()
for a in $t/aars/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
done
args=()
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
[ -d $t/assets ] && args+=(-A $t/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    "${args[@]}" -J $t/generated-sources/r -F $t/$name.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$t/$name.ap_" src/main/AndroidManifest.xml "$pkg" > $t/test-classes/com/android/tools/test_config.properties
echo sdk=35 > $t/test-classes/robolectric.properties
