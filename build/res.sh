#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# and links the app's resources with theirs through Debian's aapt (R for every package).
set -e
T=$1; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$T/aars/$n" ] || unzip -qo "$f" -d "$T/aars/$n"
  if [ -f "$T/aars/$n/classes.jar" ]; then unzip -qo "$T/aars/$n/classes.jar" -d "$T/classes"; fi
done
pk=org.bradarex.apprtc; S=""
for d in "$T"/aars/*; do
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  S="$S -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p "$T/generated-sources/r" "$T/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages "$pk" -I $FW -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ixdanor.video.chat\n' \
  "$T/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" > "$T/classes/com/android/tools/test_config.properties"
