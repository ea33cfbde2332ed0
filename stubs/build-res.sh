#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar, puts their classes into
# target/classes and makes R with Debian's aapt for the app and every AAR.
set -euo pipefail
AAR=target/aar
OUT=target/aar-unpacked
mkdir -p "$OUT" target/classes target/generated-sources/r
res_args=()
packages=()
for aar in "$AAR"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$OUT/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_
# The app keeps its own copy of the Manifest class that aapt writes for the declared permission.
rm -f target/generated-sources/r/com/talsavo/talsavo/Manifest.java
