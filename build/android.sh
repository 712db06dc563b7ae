#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for: unpacks the AARs that
# copy-dependencies left in target/aar (classes onto the class path, res into the link),
# links all resources with Debian's aapt into R.java and an .ap_, merges the assets, and
# writes the test_config.properties that Robolectric reads.
# Usage: android.sh CAPACITOR_SRC_MAIN (run from the project folder by the pom).
set -euo pipefail
cap=$1
t=target
rm -rf "$t/aar-x" "$t/merged-assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/merged-assets" "$t/generated-sources/r"
res_args=() packages=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"( ?/>|></id>)#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$t/classes/META-INF"
cp -r "$cap/assets/." "$t/merged-assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/merged-assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" "${res_args[@]}" \
    -A "$t/merged-assets" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/merged-assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.cydazo.sleepsounds
PROPS
