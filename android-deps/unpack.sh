#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied into $1/aar: their classes (and libs/*.jar) are
# merged into $1/classes, their res/ folders kept under $1/aar-res for aapt, with the few rewrites that
# Debian's aapt v1 needs. $1/aapt-args lists the -S folders (material first: dependents before
# dependencies) and the --extra-packages. Robolectric's test AARs give $1/test-jars/*.jar.
set -euo pipefail
t=$1
rm -rf "$t/aar-res" "$t/test-jars"; mkdir -p "$t/classes" "$t/aar-res" "$t/test-jars"
dirs=""; pkgs=""
for aar in "$t"/aar/material-*.aar $(ls "$t"/aar/*.aar | grep -v /material-); do
  name=$(basename "$aar" .aar); d="$t/aar-res/$name"
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    dirs="$dirs -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
echo "$dirs --extra-packages $pkgs" > "$t/aapt-args"
for aar in "$t"/test-aar/*.aar; do
  unzip -q -p "$aar" classes.jar > "$t/test-jars/$(basename "$aar" .aar).jar"
done
