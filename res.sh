#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AndroidX AARs that copy-dependencies put in
# target/aar/{main,test}, links their res with src/main/res through Debian's aapt into one
# resources APK (the library R classes, and what Robolectric loads), and unpacks their classes
# into target/classes (main) or target/test-classes (test).
set -e
B=$(pwd); T=$B/target; X=$T/aar/x; G=$T/generated-sources/aapt
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools"
S=(-S src/main/res); P=()
for scope in main test; do
  for f in "$T"/aar/$scope/*.aar; do
    d=$X/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/$([ $scope = main ] && echo classes || echo test-classes)" && jar xf "$j")
    done
    [ -d "$d/res" ] || continue
    # aapt v1 reads neither aapt2's short <id/> nor android:lStar (API 31; the framework APK is 29).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' {} +
    S+=(-S "$d/res")
    [ -s "$d/R.txt" ] && P+=($(sed -nE 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml"))
  done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$G" --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"
rm "$G/com/altalin/app/R.java"   # R.java is kept by hand in src/main/java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.altalin.app\n' \
  "$B/src/main/AndroidManifest.xml" "$T/aapt/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
