#!/bin/bash
# Unpacks the androidx AARs that Maven resolved (target/aar-*.txt), puts their classes on the
# class path (target/classes, test-only ones in target/test-classes) and runs Debian's aapt over
# src/main/res and each AAR's res: it writes R.java for every package that has resources and
# target/resources.ap_, the resources Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar file, classes folder
    local dir="$aars/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
        # aapt v1 wants <item type="id"> where newer AARs write <id>
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    echo "$dir"
}

res=(-S "$base/src/main/res")
packages="com.elteren.infinitysdk"
runtime="$(cat "$target/aar-runtime.txt")"
IFS=: read -r -a list <<< "$runtime"
for aar in "${list[@]}"; do
    [ -n "$aar" ] || continue
    dir="$(unpack "$aar" "$target/classes")"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
IFS=: read -r -a list <<< "$(cat "$target/aar-test.txt")"
for aar in "${list[@]}"; do
    [ -n "$aar" ] || continue
    case ":$runtime:" in *":$aar:"*) continue ;; esac
    unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
