#!/usr/bin/env bash
# Links the app's resources with Debian's aapt and unpacks the AAR libraries.
# Called by Maven (generate-sources) with the build directory as its argument:
#  - each AAR of target/aar/main: res/ is linked beside src/main/res, classes.jar is
#    unpacked into target/classes (compile and test class path);
#  - each AAR of target/aar/test (androidx.test:monitor): classes.jar into target/test-classes;
#  - R.java goes to target/generated-sources/r, the linked resources to target/resources.ap_,
#    and Robolectric finds both through com/android/tools/test_config.properties.
set -euo pipefail

base="$(cd "$(dirname "$0")/.." && pwd)"
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install -y android-framework-res" >&2; exit 1; }

unpack() { # unpack <aar dir> <classes dir>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/main/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    # a library whose R.txt lists resources reads them through its own R class
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.weltadex.juugo
PROPS
