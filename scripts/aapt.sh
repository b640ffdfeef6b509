#!/usr/bin/env bash
# Generates R.java for the app, for every unpacked library and for the toolkit's R package
# (br.com.evdalor.tookit), and the binary resources Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p "$gen"
res=() packages=(br.com.evdalor.tookit)
for dir in android-libs/target/aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
