#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx AARs from target/aars into target/classes,
# makes their R classes and the resource APK with aapt, and writes Robolectric's test config.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither <id name=.../> in values nor API 31's android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' \
            -e 's/"android:lStar"/"android_lStar"/g' {} +
        res+=(-S "$d/res")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^androidx.core$' | paste -sd:)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -J "$T/gen" -F "$T/resources.ap_" \
    --custom-package androidx.core --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.ixnovel.poc.radio
CFG
