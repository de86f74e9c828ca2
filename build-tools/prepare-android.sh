#!/usr/bin/env bash
# Prepares one Android module for javac, kotlinc and Robolectric:
#  1. copies src/main/java, less the files named in excluded-sources.txt, to target/included-sources;
#  2. unpacks each AAR dependency: its classes.jar into target/classes, its res/ for aapt;
#  3. runs Debian's aapt over the manifest and all res/ folders: R into target/generated-sources/r,
#     the resource package Robolectric loads into target/resources.ap_;
#  4. writes Robolectric's test_config.properties.
# Usage: prepare-android.sh MODULE_DIR BUILD_DIR PACKAGE
set -euo pipefail
cd "$1"; T=$2; PKG=$3
rm -rf $T/included-sources $T/aar-x
mkdir -p $T/included-sources $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

touch excluded-sources.txt
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort \
  | { grep -vxF -f <(sed -e 's/[[:space:]]*#.*//' -e '/^$/d' ../../../excluded-sources.txt) || true; } \
  | xargs -r cp --parents -t "$T/included-sources")

S=(-S src/main/res); PKGS=()
for a in $T/aars/*.aar; do
  [ -e "$a" ] || continue
  n=$(basename "$a" .aar); d=$T/aar-x/$n; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]+)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    S+=(-S "$d/res")
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
extra=$(IFS=:; echo "${PKGS[*]:-}")
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --custom-package $PKG -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
P
