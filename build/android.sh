#!/bin/bash
# Android build steps that Gradle/AGP would do, run by Maven (generate-sources) before kotlinc:
#  1. unzip the classes of the copied AARs/jars (target/libs/{main,test}) into target/{classes,test-classes};
#  2. compile all resources with aapt2, link them against framework-res.apk, write R classes
#     (app + libraries), the merged manifest and Robolectric's test_config.properties.
# Each step is skipped when its inputs did not change (marker files in target/android).
# Usage: build/android.sh <android-all jar>   (run from the project root)
set -euo pipefail
ANDROID_ALL=$1
T=target/android
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T target/classes target/test-classes
command -v aapt2 >/dev/null && [ -f $FW ] || { echo "need Debian packages: apt-get install aapt android-framework-res" >&2; exit 1; }

# ---- 1. classes -------------------------------------------------------------------------------
unzip_classes() { # <jar> <dest>
  unzip -qo "$1" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' -d "$2" 2>/dev/null || true
}
for kind in main test; do
  dest=target/classes; [ $kind = test ] && dest=target/test-classes
  marker=$T/unzipped-$kind
  if [ "$(ls -l target/libs/$kind)" != "$(cat $marker 2>/dev/null)" ]; then
    for f in target/libs/$kind/*; do
      name=$(basename "${f%.*}")
      case "$f" in
        *.jar) unzip_classes "$f" $dest ;;
        *.aar)
          a=$T/aar/$name; rm -rf $a; mkdir -p $a
          unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d $a 2>/dev/null || true
          for j in $a/classes.jar $a/libs/*.jar; do [ -f "$j" ] && unzip_classes "$j" $dest; done
          rm -f $a/classes.jar; rm -rf $a/libs
          # play-services-maps is only here for LatLng: its classes, not its resources
          case $name in play-services-maps-*) rm -rf $a/res $a/R.txt; echo '<manifest package="com.google.android.gms.maps"/>' > $a/AndroidManifest.xml ;; esac ;;
      esac
    done
    ls -l target/libs/$kind > $marker
    rm -f $T/linked
  fi
done

# kotlinc sees target/classes on its class path and does not delete the classes of removed sources:
# drop every compiled class (newer than the unzipped libraries) before it compiles all sources again.
find target/classes -name '*.class' -newer $T/unzipped-main -delete
find target/test-classes -name '*.class' -newer $T/unzipped-test -delete
[ -d $T/r-classes ] && cp -r $T/r-classes/. target/classes/

# ---- 2. resources -----------------------------------------------------------------------------
newer=$(find src/main/res src/main/AndroidManifest.xml build/android.sh -newer $T/linked 2>/dev/null | head -1 || true)
if [ -f $T/linked ] && [ -z "$newer" ]; then exit 0; fi
echo "android.sh: linking resources"
mkdir -p $T/compiled $T/gen

# android.R attributes that API 29's framework-res.apk lacks (lStar, ...), with their real ids, as a
# second 0x01 "android" package, so library resources written for newer APIs link.
if [ ! -f $T/android-extra.apk ]; then
  x=$T/android-extra; rm -rf $x; mkdir -p $x/res/values
  aapt2 dump resources $FW 2>/dev/null | sed -n 's/.*resource 0x[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > $x/have.txt
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' > $x/all.txt
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $x/AndroidManifest.xml
  { echo '<resources>'; awk 'NR==FNR{have[$1]=1;next} !($1 in have){print "<attr name=\""$1"\"/>"}' $x/have.txt $x/all.txt; echo '</resources>'; } > $x/res/values/attrs.xml
  { echo '<resources>'; awk 'NR==FNR{have[$1]=1;next} !($1 in have){printf "<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2}' $x/have.txt $x/all.txt; echo '</resources>'; } > $x/res/values/public.xml
  aapt2 compile --dir $x/res -o $x/res.zip
  aapt2 link -x --manifest $x/AndroidManifest.xml -o $T/android-extra.apk $x/res.zip
fi

libs=(); pkgs=(); manifests=()
for a in $T/aar/*; do
  name=$(basename $a)
  manifests+=($a/AndroidManifest.xml)
  if [ -d $a/res ] && [ -n "$(ls -A $a/res)" ]; then
    [ -f $T/compiled/$name.zip ] || aapt2 compile --dir $a/res -o $T/compiled/$name.zip
    libs+=(-R $T/compiled/$name.zip)
  fi
  if [ -s $a/R.txt ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1))
  fi
done
rm -f $T/compiled/app.zip
aapt2 compile --dir src/main/res -o $T/compiled/app.zip

# merged manifest: the app's manifest plus the <application> entries and permissions of the AARs
python3 - src/main/AndroidManifest.xml $T/AndroidManifest.xml "${manifests[@]}" <<'EOF'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1]); ET.register_namespace('tools', 'http://schemas.android.com/tools')
app = ET.parse(sys.argv[1]); root = app.getroot(); appl = root.find('application')
pkg = root.get('package')
key = lambda e: (e.tag, e.get(A + 'name'))
have = {key(e): e for e in appl}
perms = {e.get(A + 'name') for e in root.findall('uses-permission')}
for m in sys.argv[3:]:
    lib = ET.fromstring(open(m).read().replace('${applicationId}', pkg))
    for p in lib.findall('uses-permission'):
        if p.get(A + 'name') not in perms:
            perms.add(p.get(A + 'name')); root.insert(0, p)
    la = lib.find('application')
    for e in (la if la is not None else []):
        if key(e) in have:  # same component in several AARs (androidx.startup): merge children
            known = {key(c) for c in have[key(e)]}
            have[key(e)].extend(c for c in e if key(c) not in known)
        else:
            have[key(e)] = e; appl.append(e)
app.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
EOF

rm -rf $T/gen; mkdir -p $T/gen
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $T/resources.ap_ -I $FW -I $T/android-extra.apk --manifest $T/AndroidManifest.xml \
  --java $T/gen ${extra:+--extra-packages $extra} --output-text-symbols $T/R.txt --auto-add-overlay \
  --min-sdk-version 24 --target-sdk-version 35 --no-version-vectors "${libs[@]}" -R $T/compiled/app.zip
rm -rf $T/r-classes; mkdir -p $T/r-classes
javac -nowarn -encoding UTF-8 -d $T/r-classes $(find $T/gen -name R.java)
cp -r $T/r-classes/. target/classes/

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alpha.development
EOF
touch $T/linked
