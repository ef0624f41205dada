#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, links all resources with Debian's aapt
# (framework-res.apk of API 29) into target/resources.ap_ and writes the R classes:
# the app's R (fields final, classes not) and, for each library package, an R whose
# nested classes extend the app's.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP=com.landelia.elvintochess
rm -rf $T/aar $T/libres $T/generated-sources/r
mkdir -p $T/aar $T/libres $T/generated-sources/r $T/classes $T/test-classes
res=()
pkgs=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  case "$n" in monitor|espresso-idling-resource) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ -d "$d/res" ]; then
    cp -r "$d/res" $T/libres/$n
    res+=(-S $T/libres/$n)
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 does not take some aapt2-era forms: rewrite them in the copies.
find $T/libres -name '*.xml' -path '*/values*' -print0 | xargs -0 perl -pi -e '
  s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
  s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;'
# Every id named anywhere, and not yet declared in a values file, is declared once in a
# generated values file.
mkdir -p $T/libres/_ids/values
grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $T/libres --include='*.xml' | sed -E 's/@\+?id\///' | sort -u > $T/libres/all_ids.txt
grep -rhoE '<item (type="id" name="[^"]+"|name="[^"]+" type="id")' $T/libres src/main/res --include='*.xml' |
  sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > $T/libres/declared_ids.txt
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  comm -23 $T/libres/all_ids.txt $T/libres/declared_ids.txt | sed 's/.*/<item type="id" name="&"\/>/'
  echo '</resources>'
} > $T/libres/_ids/values/gen_ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $T/libres/_ids \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
R=$T/generated-sources/r/${APP//.//}/R.java
sed -i 's/public final class R/public class R/; s/public static final class/public static class/' "$R"
types=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue
  dir=$T/generated-sources/r/${p//.//}
  mkdir -p "$dir"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$dir/R.java"
done
