#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res for aapt), makes R and the
# resource package with Debian's aapt, and writes Robolectric's test_config.properties.
# Called by pom.xml at generate-sources, from the project root; $1 is framework-res.apk.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  d="${aar%.aar}"
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  case "$aar" in "$T"/test-aars/*) classes="$T/test-classes" ;; *) classes="$T/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  case "$aar" in "$T"/test-aars/*) continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$1" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_"
# OpenCV's Java API comes with natives for each machine: this machine's goes where
# System.loadLibrary("opencv_java4") finds it (surefire's java.library.path).
case "$(uname -m)" in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
mkdir -p "$T/native"
[ -f "$T/native/libopencv_java4.so" ] || unzip -p "$T"/opencv/opencv-*.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" > "$T/native/libopencv_java4.so"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belnelix.suhayl.Belnelix
PROPS
