#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars, gathers their classes into
# the build's classes folder, where javac, kotlinc and surefire all see them, and runs Debian's aapt to compile src/main/res with the
# libraries' resources into R classes and a resource APK (read by Robolectric).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/aar-merged" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-merged" "$target/generated-sources/r"

res_args=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/aar-merged"; fi
    done
    # androidx resources clash with the support library's attributes
    case "$name" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
rm -rf "$target/aar-merged/META-INF"
mkdir -p "$target/classes"
cp -r "$target/aar-merged/." "$target/classes/"

# R packages the libraries' own classes read, besides the SDK's
packages="$(find "$target/aar-merged" -name '*.class' -print0 | { xargs -0 grep -aohE '[a-z][a-z0-9_]*(/[a-z][a-z0-9_]*)+/R\$[a-z]+' || true; } \
    | sed -E 's|/R\$[a-z]+$||' | sort -u | tr / . | tr '\n' ':')io.gartarex.sdk"

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

# The project keeps its own Manifest.java
find "$target/generated-sources/r" -name Manifest.java -delete

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
PROPS

# The stand-in for the native muxer libixsaria (stubs/ixsaria)
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libixsaria.so" "$base/stubs/ixsaria/ixsaria.c"
