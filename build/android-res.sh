#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the AARs' classes on the class paths
# (main ones in target/classes, test-only ones in target/test-classes) and links every resource with
# Debian's aapt2 into target/resources.apk, with R classes for the libraries. The app keeps its
# committed R.java: --stable-ids gives its resources exactly those numbers.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/res $t/generated-sources/r
mkdir -p $t/res $t/classes $t/test-classes $t/generated-sources/r
zips=() pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar/x/$name
  rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  if [ -e $t/aar/main/$name.aar ]; then out=$t/classes; else out=$t/test-classes; fi
  unzip -qo "$x/classes.jar" -d $out
  [ $out = $t/classes ] || continue
  [ -s "$x/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$x/res" ] && aapt2 compile --dir "$x/res" -o $t/res/$name.zip && zips+=(-R $t/res/$name.zip)
done
aapt2 compile --dir $cap/res -o $t/res/capacitor.zip
aapt2 compile --dir src/main/res -o $t/res/app.zip
awk '/static final class/ {type = $5}
  /static int/ {n = $4; if (type == "style") gsub("_", ".", n); sub(";", "", $6)
    printf "com.lorvonia.app:%s/%s = 0x%08x\n", type, n, $6}' src/main/java/com/lorvonia/app/R.java >$t/res/stable-ids.txt
aapt2 link -o $t/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets -A $cap/assets \
  --auto-add-overlay "${zips[@]}" -R $t/res/capacitor.zip -R $t/res/app.zip \
  --java $t/generated-sources/r --non-final-ids --stable-ids $t/res/stable-ids.txt \
  --extra-packages "$(IFS=:; echo "com.getcapacitor.android:${pkgs[*]}")"
rm $t/generated-sources/r/com/lorvonia/app/R.java
