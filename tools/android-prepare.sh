#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their' classes on the class path
# (target/classes), generates R with Debian's aapt for the app and every AAR package, links the
# resources into target/resources.apk and writes Robolectric's test_config.properties.
# Usage: tools/android-prepare.sh <app package> <framework-res.apk>
set -euo pipefail
pkg="$1"; framework="$2"
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=(); packages=()
rm -rf "$t/aar" "$t/assets"; mkdir -p "$t/aar" "$t/assets"
for file in "$t"/aar-files/*.aar; do
  aar="$t/aar/$(basename "$file" .aar)"
  unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -d "$aar/classes" -x 'META-INF/*' >/dev/null || true
    case "$aar" in *sectioned-recyclerview) python3 tools/jetify.py "$aar/classes" ;; esac
    cp -r "$aar/classes/." "$t/classes/"
  fi
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' >/dev/null; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Debian's aapt rejects <id name="x"/>; the same id as an item is accepted
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
  # AAR assets (e.g. pdfbox-android's fonts and glyph lists) are merged with the app's
  if [ -d "$aar/assets" ]; then cp -r "$aar/assets/." "$t/assets/"; fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p src/main/assets
cp -r src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$t/assets" -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.apk" \
  ${extra:+--extra-packages "$extra"}
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=$pkg
PROPS
