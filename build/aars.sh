#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into TARGET/aars where the build finds them:
# their classes into TARGET/classes, their res and the app's linked by Debian's aapt into
# TARGET/resources.apk with an R class for the app and for each AAR's package, and the paths that
# Robolectric reads from com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -d "$target/classes"
  fi
  if [ -d "$aar/res" ]; then
    # This aapt takes <item type="id" name="x"/> but not <id name="x"/> in values.
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$(realpath "$target/resources.apk")" "$(realpath src/main/AndroidManifest.xml)" \
  > "$target/classes/com/android/tools/test_config.properties"
