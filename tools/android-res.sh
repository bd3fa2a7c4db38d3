#!/bin/bash
# Prepares Android AAR dependencies and resources for a plain-Maven build run under Robolectric.
# Usage: tools/android-res.sh <project basedir> <build directory>
# Needs (Debian): aapt android-framework-res unzip
# Input:  <build>/aars/{compile,runtime,test}/*.aar  (maven-dependency-plugin copy-dependencies, useSubDirectoryPerScope)
# Output: classes of main AARs unzipped into <build>/classes, of test-only AARs into <build>/test-classes,
#         R.java for the app and every AAR package in <build>/generated-sources/r,
#         <build>/resources.ap_ (binary resources, for Robolectric) and
#         <build>/test-classes/com/android/tools/test_config.properties pointing Robolectric at them.
set -euo pipefail
base=$(cd "$1" && pwd); build=$2; mkdir -p "$build"; build=$(cd "$build" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do command -v $t >/dev/null || { echo "android-res.sh: $t missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }
manifest=$base/src/main/AndroidManifest.xml
work=$build/aar-work; rm -rf "$work" "$build/generated-sources/r"; mkdir -p "$work" "$build/generated-sources/r" "$build/classes" "$build/test-classes"

extract_classes() { # aar destdir
  local aar=$1 dest=$2 tmp=$work/tmp; rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done; true
}

S=(); P=(); declare -A seen=()
for scope in compile runtime test; do
  dir=$build/aars/$scope; [ -d "$dir" ] || continue
  for aar in $(ls "$dir"/*.aar 2>/dev/null | sort); do
    n=$(basename "$aar" .aar); [ -n "${seen[$n]:-}" ] && continue; seen[$n]=1
    if [ $scope = test ]; then extract_classes "$aar" "$build/test-classes"; continue; fi
    extract_classes "$aar" "$build/classes"
    d=$work/$n; mkdir -p "$d"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ]; then
      # aapt v1 + framework-res.apk (API 29) cannot take these, so rewrite them:
      # 1. qualifiers -v30 and up name API 30+ framework resources: drop those folders
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
      # 2. <id name=x/> -> <item type="id">, android: attrs redeclared with a format in declare-styleable,
      #    percentage <dimen> -> fraction item
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      # 3. forward references "@id/x" (id defined later in the same file) -> "@+id/x"
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      S+=(-S "$d/res")
    fi
    [ -n "$pk" ] && P+=("$pk")
  done
done
extra=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd: -)
A=(); [ -d "$base/src/main/assets" ] && A=(-A "$base/src/main/assets")
appres=(); [ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
set -x
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$FRAMEWORK" \
  "${appres[@]}" "${S[@]}" "${A[@]}" --extra-packages "$extra" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"
{ set +x; } 2>/dev/null
appPkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$manifest
android_resource_apk=$build/resources.ap_
android_custom_package=$appPkg
P
echo "android-res.sh: ${#P[@]} AAR packages, R in $build/generated-sources/r, $build/resources.ap_"
