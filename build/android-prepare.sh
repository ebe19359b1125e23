#!/usr/bin/env bash
# usage: android-prepare.sh TARGET_DIR FRAMEWORK_RES_APK   (run from the project's root)
set -euo pipefail
target=$1; framework=$2; out=$target/android; gen=$target/generated-sources/aapt
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
rm -rf "$out/aar" "$gen" "$out/resources.ap_"; mkdir -p "$out/aar" "$gen" "$target/classes" "$target/test-classes"
res_args=(); asset_args=(); packages=(); n=0
unpack() {   # $1: file listing AARs separated by ':'   $2: where their classes go
  local list aar dir jar pkg
  IFS=: read -r -a list < "$1" || true
  for aar in "${list[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n + 1)); dir=$out/aar/$(printf %02d "$n")-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ]; then packages+=("$pkg"); fi
  done
}
unpack "$out/aars-main.txt" "$target/classes"
unpack "$out/aars-test.txt" "$target/test-classes"
# aapt 1 (API 29) cannot read some AAPT2-era values of newer AARs; rewrite the unpacked copies:
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
  -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
# API 30+ folders (core-splashscreen's values-v31) are skipped by aapt's own ignore pattern
ignore='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>*-v30:<dir>*-v31:<dir>*-v32:<dir>*-v33:<dir>*-v34:<dir>*-v35:<dir>*-v36'
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
if [ -d src/main/assets ]; then asset_args=(-A src/main/assets "${asset_args[@]}"); fi
if ! aapt package -f -m --auto-add-overlay --ignore-assets "$ignore" \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
    ${extra:+--extra-packages "$extra"} -J "$gen" -F "$out/resources.ap_" > "$out/aapt.log" 2>&1; then
  cat "$out/aapt.log" >&2; exit 1
fi
