#!/usr/bin/env bash
# Does what the Android build does with the AndroidX AARs that Maven copied into target/aar: puts
# their classes on the class path (compile-scope ones in target/classes, the rest in
# target/test-classes) and links the app's and their resources with aapt into target/resources.ap_,
# keeping the libraries' R classes. The app's own R.java is in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/aapt
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$gen"
res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    scope=$(basename "$(dirname "$aar")")
    dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name=""/> nor attributes newer than its framework.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's|<id name=|<item type="id" name=|g' \
            -e 's|<attr name="android:lStar"/>||g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets -F "$t/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen/com/zalvoto/game/R.java"
