#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aars: classes.jar and libs/*.jar are merged
# into target/classes (this module's jar), res/ and the package name go to target/res/<aar> for the
# SDK's aapt run (../build/aapt.sh), which also adapts them to Debian's aapt.
set -euo pipefail
target=$1
rm -rf "$target/res" "$target/tmp"
mkdir -p "$target/classes" "$target/res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp="$target/tmp/$name"
  mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x module-info.class 2>/dev/null || true
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mkdir -p "$target/res/$name"
    cp -r "$tmp/res" "$target/res/$name/res"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$target/res/$name/package"
  fi
done
rm -rf "$target/tmp"
