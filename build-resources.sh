#!/usr/bin/env bash
# Unpacks the support library AARs and runs aapt: R for the app and the AARs' packages, and the
# resource apk that Robolectric reads. Arguments: main AARs, test-only AARs (path lists).
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
out=target
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/aapt" "$out/android"
res_args=()
packages=()
unpack() { # $1 list of AARs, $2 where their classes go
  local IFS=':'
  for aar in $1; do
    [ -n "$aar" ] || continue
    local dir="$out/aars/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
      (cd "$2" && jar xf "$top/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "${1:-}" "$out/classes"
unpack "${2:-}" "$out/test-classes"
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/aapt" --extra-packages "$extra" -F "$out/android/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/android/resources.ap_
android_custom_package=jss.aghanimaher.zain.app.ma
PROPS
