#!/usr/bin/env bash
# Unpacks each AAR of target/aars onto the class path and links all resources with aapt into R.java.
set -e
t=target; rm -rf $t/aar-res; mkdir -p $t/aar-res $t/classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar); mkdir -p "$d"
  unzip -qo "$aar" -d "$d" && rm -rf "$d/jni" "$d/lint.jar"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes && rm -rf $t/classes/META-INF
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  v="$d/res/values/values.xml"
  [ -f "$v" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$v"
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
