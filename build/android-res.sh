#!/bin/sh
# Run by pom.xml (antrun) from the project root after Ivy filled target/android-deps/{compile,test}.
# 1. x.aar -> x.aar.jar (its classes.jar; multiplatform root AARs have none).
# 2. aapt: src/main/res + every compile AAR's res -> target/resources.ap_ and library R sources
#    in target/generated-r (the app's own R.java stays hand-written, its generated copy is dropped).
set -e
D=target/android-deps
X=$D/exploded
rm -rf "$X" target/generated-r target/assets target/aapt
mkdir -p "$X" target/generated-r target/assets target/aapt
[ -d src/main/assets ] && cp -R src/main/assets/. target/assets/
for aar in $D/compile/*.aar $D/test/*.aar; do
  [ -f "$aar" ] || continue
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then unzip -p "$aar" classes.jar > "$aar.jar"; fi
done
RES="-S src/main/res"; PKGS=""
for aar in $D/compile/*.aar; do
  [ -f "$aar" ] || continue
  n=$X/$(basename "$aar" .aar)
  mkdir -p "$n"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$n" 2>/dev/null || true
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ -f "$aar.jar" ] && PKGS="$PKGS $p"
  [ -d "$n/res" ] || continue
  # this aapt (Android 10) knows neither <id name=.../> items nor android:lStar
  for f in "$n"/res/values*/*.xml; do
    [ -f "$f" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' "$f"
  done
  RES="$RES -S $n/res"
done
# aapt gets a manifest without attributes newer than API 29
sed -e 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
EXTRA=$(echo $PKGS | tr ' ' '\n' | sort -u | grep -vx 'icu.langyu.wfd' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M target/aapt/AndroidManifest.xml $RES -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/generated-r \
  --extra-packages "$EXTRA"
rm -f target/generated-r/icu/langyu/wfd/R.java
