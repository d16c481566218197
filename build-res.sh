#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied into target/aars,
# compiles all resources with Debian's aapt into target/app.apk (which Robolectric loads) and generates
# every library's R into target/r. The committed app.dravovik.R is kept; public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
rm -rf target/aar target/r && mkdir -p target/aar target/r
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in target/aars/*/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # classes.jar of a main AAR goes to target/classes, of a test AAR to target/test-classes.
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "target/$(basename "$(dirname "$aar")")"
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] || continue
  # aapt v1 knows ids only as <item type="id">, and not the API 31 attr android:lStar (put back in R below).
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$dir/res")
done
# aapt does not know foregroundServiceType="remoteMessaging" (API 34); Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M target/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -J target/r -F target/app.apk
rm target/r/app/dravovik/R.java
# Put android:lStar (0x01010647) back into ColorStateListItem, in its sorted place after android:alpha.
find target/r -name R.java -exec perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
  s/(ColorStateListItem_(alpha|lStar) = )(\d+)/$1 . ($3 + 1)/ge;
  s/(\n(\s*)public static (final )?int ColorStateListItem_android_alpha = \d+;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/' {} +
