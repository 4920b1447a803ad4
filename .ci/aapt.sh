#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes.jar on the class paths and, once a manifest
# exists, has aapt make R for com.bezeq.cloud.android and com.torvoza.android (and each AAR's package).
set -eu
out=$1 fw=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-x"
res=() pkgs=(com.torvoza.android)
for kind in aar aar-test; do
  [ -d "$out/$kind" ] || continue
  for a in "$out/$kind"/*.aar; do
    x="$out/aar-x/$(basename "$a" .aar)"
    [ -d "$x" ] || { mkdir -p "$x"; (cd "$x" && unzip -qo "$a"); }
    dest=classes; [ "$kind" = aar-test ] && dest=test-classes
    [ -f "$x/classes.jar" ] && (cd "$out/$dest" && unzip -qo "$x/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
    if [ "$kind" = aar ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
man=$top/src/main/AndroidManifest.xml
[ -f "$man" ] || exit 0
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$man" -S "$top/src/main/res" "${res[@]}" \
  -I "$fw" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$man
android_resource_apk=$out/resources.ap_
android_custom_package=com.bezeq.cloud.android
P
