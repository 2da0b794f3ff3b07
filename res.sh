#!/bin/sh
# Unpacks the AARs listed in target/deps.txt, runs Debian's aapt over the app's and the AARs' resources,
# compiles the generated R classes and the AAR classes into target/android-classes (kotlinc hides its own
# -d directory from -cp) and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
B=$PWD; T=$B/target; PKG=com.finance.ino
mkdir -p $T/aar $T/gen $T/android-classes $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $B/src/main/AndroidManifest.xml $T/resources.ap_ $PKG > $T/test-classes/com/android/tools/test_config.properties
if [ -f $T/resources.ap_ ] && cmp -s $T/deps.txt $T/deps.prev && \
   [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml res.sh -newer $T/resources.ap_)" ]; then
  echo "android resources up to date"; exit 0
fi
RES="-S src/main/res"; EXTRA=""
for aar in $(tr ":" "\n" < $T/deps.txt); do
  d=$T/aar/$(basename $aar .aar)
  if [ ! -d $d ]; then
    mkdir -p $d; (cd $d && jar xf $aar)
    # aapt1 quirks (aapt2 accepts these): no <id> tag, and android: attrs re-declared with a format in styleables
    sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $d/res/values*/*.xml 2>/dev/null || true
    sed -i 's/"@id\//"@+id\//g' $d/res/layout*/*.xml 2>/dev/null || true
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $T/android-classes && jar xf $j); done
    # support-compat (for tooltip's two calls) repeats androidx.core's resources: only its classes are kept
    case $d in */support-compat-*) rm -rf $d/res;; esac
  fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    RES="$RES -S $d/res"; EXTRA="$EXTRA:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${EXTRA#:} -J $T/gen -F $T/resources.ap_
printf 'package %s;\npublic final class BuildConfig {\n  public static final String APPLICATION_ID = "%s";\n  public static final boolean DEBUG = true;\n}\n' $PKG $PKG > $T/gen/com/finance/ino/BuildConfig.java
javac -nowarn -encoding UTF-8 -d $T/android-classes $(find $T/gen -name '*.java')
cp $T/deps.txt $T/deps.prev
