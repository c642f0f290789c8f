#!/bin/bash
# Unpacks the AARs that Maven copied, compiles all Android resources with aapt2 and generates the R
# classes. Called by pom.xml in generate-sources: $1 is the build directory.
set -euo pipefail
B=$1
FW=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main

unpack() { # aar dir, classes dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$B/aar/$(basename "$aar" .aar)
        [ -d "$d" ] && continue
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
mkdir -p "$B/classes" "$B/test-classes"
unpack "$B/aars" "$B/classes"
unpack "$B/test-aars" "$B/test-classes"

if [ -f "$B/resources.ap_" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$B/resources.ap_" 2>/dev/null)" ]; then
    exit 0
fi
rm -rf "$B/res" "$B/generated-sources/r" && mkdir -p "$B/res" "$B/generated-sources/r"
rm -rf "$B"/aar/core-splashscreen-*/res/values-v31
pkgs=digital.layers.Portal:com.getcapacitor.android
zips=()
for d in "$B"/aar/*/; do
    if [ -d "$d/res" ]; then
        aapt2 compile --dir "$d/res" -o "$B/res/$(basename "$d").zip"
        zips+=("$B/res/$(basename "$d").zip")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != androidx.coordinatorlayout ] && [ "$p" != education.layers.app ]; then pkgs=$pkgs:$p; fi
done
aapt2 compile --dir "$CAP/res" -o "$B/res/capacitor.zip"
aapt2 compile --dir src/main/res -o "$B/res/app.zip"

# Pins the ids that src/main/java/androidx/coordinatorlayout/R.java holds.
awk '/static final class/{t=$5} t ~ /^(attr|id|style)$/ && /static final int [A-Za-z_]+ = [0-9]+;/{n=$5; if (t=="style") gsub("_",".",n); printf "education.layers.app:%s/%s = 0x%x\n", t, n, $7}' \
    src/main/java/androidx/coordinatorlayout/R.java > "$B/stable-ids.txt"

mkdir -p "$B/assets"
cp -r "$CAP/assets/." "$B/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$B/assets/"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --java "$B/generated-sources/r" \
    --extra-packages "$pkgs" --auto-add-overlay --stable-ids "$B/stable-ids.txt" -A "$B/assets" \
    -o "$B/resources.ap_" "${zips[@]}" "$B/res/capacitor.zip" "$B/res/app.zip"
