#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AndroidX jars and AARs in target/libs
# on the class paths, links their resources with aapt into R classes and target/resources.ap_,
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
out=target/aar
rm -rf "$out" target/gen
mkdir -p "$out" target/gen target/classes target/test-classes/com/android/tools
res=()
packages=()
for lib in target/libs/*; do
    name=$(basename "$lib")
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -d target/classes
        continue
    fi
    dir=$out/${name%.aar}
    unzip -qo "$lib" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 10 knows API 29: no resource dirs for API 30 and up, no <id/> form, no lStar.
        find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' \
            -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J target/gen -F target/resources.ap_
find target/gen -name R.java -print0 | xargs -0 javac -nowarn -d target/classes
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.example.letsabt
PROPS
