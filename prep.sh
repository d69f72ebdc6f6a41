#!/bin/sh
# Unpack the AARs copied to target/aar, link all resources and assets with aapt v1, compile the R classes,
# and write Robolectric's test_config.properties; library classes, R and the properties go to target/classes.
set -e
T=$PWD/target X=$PWD/target/aar/x C=$PWD/target/classes S= P=
rm -rf $X $T/r && mkdir -p $T/r $C/com/android/tools
for a in $T/aar/*.aar; do
  d=$X/$(basename $a .aar) && mkdir -p $d && cd $d && jar xf $a && cd $C && jar xf $d/classes.jar
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
cd $T/..
# aapt v1 lacks <id>, format= on android: attrs, and forward @id/ references
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $X/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' $X/*/res/[!v]*/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/r -F $T/res.apk
javac -nowarn -d $C $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.valtavo.turbo.fast\n' \
  $T/res.apk $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets > $C/com/android/tools/test_config.properties
