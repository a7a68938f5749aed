#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aar, puts their classes where javac and surefire
# look, and has Debian's aapt compile the app's and the aars' resources into R and resources.ap_.
set -euo pipefail
t=target
unpack() { # scope, classes dir
  for aar in "$t/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$aar" -d "$d"; fi
    mkdir -p "$2"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack compile "$t/classes"
unpack test "$t/test-classes"
res=(-S src/main/res); pkgs=()
for d in "$t"/aar/compile/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app keeps its own Manifest.java; aapt's copy would be a second one.
rm -f "$t/generated-sources/r/com/dc/donut/app/Manifest.java"
