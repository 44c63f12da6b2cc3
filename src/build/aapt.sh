#!/usr/bin/env bash
# Generates R for the app and the support libraries, and the resource APK that Robolectric reads.
# Called by Maven (pom.xml) after the AARs are copied to target/aar-files/; unpacks them under target/aar/.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
aars=$target/aar
out=$target/generated-sources/r
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools"

resdirs=() packages=()
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  [ -d "$aars/$name" ] || { mkdir -p "$aars/$name" && unzip -qo "$file" -d "$aars/$name"; }
done
for aar in "$aars"/*/; do
  # The AAR's classes and bundled jars join the app's class path through target/classes.
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && { (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null) || [ $? -eq 11 ]; }
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    resdirs+=(-S "$aar"res)
  fi
  # A library whose R.txt lists resources reads them through an R class in its own package.
  if [ -s "$aar"R.txt ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$out" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=uk.nimbl.educatorsolutions
PROPS
