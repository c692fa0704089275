#!/bin/bash
# Called by the pom (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put every
# (transitive) AAR in target/aar/<scope>/. Unzips them, merges their classes.jar (+ libs/*.jar) into
# target/classes (test-scope AARs: target/test-classes), runs Debian's aapt over our res/ + the AARs' res/
# -> R.java for our package and each AAR package + target/resources.apk, compiles R.java, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; R=$T/generated-sources/r
rm -rf "$R"; mkdir -p "$R" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$T"/aar/*/*.aar; do
  d=${a%.aar}; out=$T/classes; [[ $d == */test/* ]] && out=$T/test-classes
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  # an AAR whose R.txt is empty has no R references: no R class needed
  [ -s "$d"/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
  [ -d "$d"/res ] || continue
  # aapt1 does not know aapt2's <id name=".."/> shorthand (savedstate 1.1.0, lifecycle-viewmodel 2.3.1, ...)
  find "$d"/res -path '*/values*/*.xml' -exec sed -i 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' {} +
  res+=(-S "$d"/res)
done
# the manifest's ${applicationId} is filled with its package, as an app's manifest merge does
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
sed "s/\${applicationId}/$pkg/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$R" -F "$T/resources.apk"
javac -nowarn --release 17 -d "$T/classes" $(find "$R" -name R.java)
echo "android_resource_apk=$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
rm -rf "$T/aar"   # so a dependency change never leaves a stale AAR behind for the next run
