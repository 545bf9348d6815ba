#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes) and links
# the app's and the libraries' resources with Debian's aapt 1: R sources in target/r, the
# resource apk in target/resources.ap_ (read by Robolectric).
set -e
cd "$(dirname "$0")/target"
fw=/usr/share/android-framework-res/framework-res.apk
jar=$1
rm -rf aar-x r extra && mkdir -p aar-x r classes extra/res/values
libs=() pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  libs+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done

# Library syntax newer than aapt 1: <macro>, percent dimens, forward @id references, format= on android: attrs.
grep -rhoE '<macro name="[^"]*">[^<]*</macro>' aar-x |
  sed -E 's|<macro name="([^"]*)">([^<]*)</macro>|s#@macro/\1([^a-z0-9_])#\2\\1#g|' > macros.sed
find aar-x -path '*/res/*' -name '*.xml' -exec sed -i -E -f macros.sed \
  -e 's|<macro name="[^"]*">[^<]*</macro>||' \
  -e 's|<dimen (name="[^"]*")>([0-9.]+%)</dimen>|<item \1 type="dimen">\2</item>|' \
  -e 's|"@id/|"@+id/|g' \
  -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +

# What API 29's framework-res lacks, with the ids of android-all's android.R.
{
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>'
  used=" $(grep -rhoE '@android:color/system_[a-z0-9_]+' aar-x | cut -d/ -f2 | sort -u | tr '\n' ' ')"
  javap -cp "$jar" -constants 'android.R$color' | sed -nE 's/.* (system_[a-z0-9_]+) = ([0-9]+);/\1 \2/p' |
    while read -r n id; do [[ $used == *" $n "* ]] || continue
      printf '<color name="%s">#000</color><public type="color" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"; done
  echo '</resources>'
} > extra/res/values/public.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > extra/AndroidManifest.xml
aapt package -f -x -M extra/AndroidManifest.xml -S extra/res -I "$fw" -F extra/android.apk

aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res "${libs[@]}" -I "$fw" -I extra/android.apk \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J r -F resources.ap_
