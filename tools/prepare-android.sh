#!/bin/bash
# Unpacks the Android libraries copied to target/libs, builds the resource table with Debian's aapt
# and the libraries' R classes, and points Robolectric at the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
# unzip -n keeps the first copy of a class: collection-ktx 1.2.0 and lifecycle-viewmodel-ktx 2.6.1
# repeat classes of collection-jvm 1.4.4 and lifecycle-viewmodel-android 2.8.7, which sort first.
res=()
packages=()
for lib in "$t"/libs/*; do
  name=$(basename "$lib")
  case "$name" in
    *.aar)
      dir=$t/aar/${name%.aar}
      if [ ! -d "$dir" ]; then
        unzip -qo "$lib" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qn "$dir/classes.jar" -d "$t/classes"
        values=$dir/res/values/values.xml
        if [ -f "$values" ]; then
          sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$values"
        fi
      fi
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
      ;;
    *.jar) unzip -qn "$lib" -d "$t/classes" ;;
  esac
done
rm -f "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The committed R.java is the app's R; public.xml pins its ids in the table.
rm -f "$t/generated-sources/r/inhale/rip/snowtime/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=inhale.rip.snowtime
PROPS
