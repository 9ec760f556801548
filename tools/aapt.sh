#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes into target/classes and
# makes cz.calrafen.findyourphone.R, the AARs' R and the resource APK with Debian's aapt.
# Robolectric finds the manifest and the APK through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
gen=target/generated-sources/aapt
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res=() pkgs=()
for file in target/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir "$aar" && unzip -qo "$file" -d "$aar"
  case "$(basename "$aar")" in monitor | espresso-idling-resource) continue ;; esac
  [ -f "$aar/classes.jar" ] && (cd target/classes && unzip -qo "$top/$aar/classes.jar")
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=cz.calrafen.findyourphone
PROPS
