#!/usr/bin/env bash
# Unzips each AAR that Maven copied to target/aar (target/aar-test for test-only ones), puts its
# classes into target/classes (target/test-classes), then links the app's and the AARs' resources
# with one aapt run into target/resources.ap_ and the library R classes. The app keeps its own R.java.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
r=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$r"
res=() packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar} out=$target/classes
  [[ $aar == */aar-test/* ]] && out=$target/test-classes
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x META-INF/MANIFEST.MF
  done
  [[ $out == */test-classes ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> in values.
    find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" -A "$base/src/main/assets" \
  -J "$r" -F "$target/resources.ap_"
rm -f "$r/com/talretia/presencepilot/R.java"
