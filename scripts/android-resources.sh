#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar/{main,test}, puts their classes on the class path (target/classes, test ones in
# target/test-classes), and has Debian's aapt make R and target/resources.ap_ from src/main/res
# and the AARs' resources, as Android's build would.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack_jar() { # jar, destination
  unzip -qo "$1" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' > /dev/null 2>&1
}

res_args=() packages=()
for kind in main test; do
  dest=$target/classes; [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    # copy-dependencies copies every AAR to test/ too: only the test-only ones are kept there.
    [ "$kind" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$target/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar" "$dest"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unpack_jar "$jar" "$dest"; done
    [ "$kind" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 does not read three constructs that newer AARs use.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#"@id/#"@+id/#g' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

# R classes only for the library packages whose R the library classes use.
used=$(find "$target/classes" -name '*.class' -print0 | { xargs -0 grep -ohaE '[A-Za-z0-9_/]+/R\$[a-z]+' || true; } | sed 's#/R\$.*##' | sort -u | tr / .)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx io.fortunes.fortunes | grep -Fx -f <(echo "$used") | paste -sd: -)

log=$target/aapt.log
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" \
  -J "$target/generated-sources/r" --custom-package io.fortunes.fortunes --extra-packages "$extra" \
  -F "$target/resources.ap_" > "$log" 2>&1 || { cat "$log"; exit 1; }
