#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run by exec-maven-plugin from pom.xml:
#   android.sh resources  - unpacks the AAR libraries (their classes into target/classes, their
#                           res/ into target/aar-res) and links the app's and the libraries'
#                           resources with Debian's aapt into R.java and target/resources.apk
#   android.sh native     - compiles each stubs/*.c into target/native/lib<name>.so
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

resources() {
    local gen=$target/generated-sources/r res_args=() packages=()
    rm -rf "$target/aar-res" "$gen"
    mkdir -p "$target/aar-res" "$gen" "$target/classes"
    for aar in "$target"/aar-files/*.aar; do
        [ -e "$aar" ] || continue
        local name work
        name=$(basename "$aar" .aar)
        work=$target/aar-res/$name
        mkdir -p "$work"
        unzip -q -o "$aar" -d "$work"
        # The library's classes go where both the compile and the tests see them.
        for jar in "$work"/classes.jar "$work"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
            # aapt 1 reads no <id name=".."/> tag inside values: aapt2 wrote those.
            find "$work/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$work/res")
        fi
        if [ -s "$work/R.txt" ]; then
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
        fi
    done
    local assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    local extra=()
    [ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
        -I "$framework" -J "$gen" "${extra[@]}" -F "$target/resources.apk"
}

native() {
    local out=$target/native java_home
    mkdir -p "$out"
    java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    for c in stubs/*.c; do
        [ -e "$c" ] || continue
        gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
            $(pkg-config --cflags libhangul) "$c" -o "$out/lib$(basename "$c" .c).so" \
            $(pkg-config --libs libhangul)
    done
}

"$1"
