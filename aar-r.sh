#!/usr/bin/env bash
# Build step (run by Maven in the initialize phase, from target/): Maven puts no AAR on a class
# path, so each AAR copied to target/aar is unpacked, its classes.jar goes into target/classes,
# and Debian's aapt makes R (app and AAR packages) and target/resources.ap_ for Robolectric.
set -e
mkdir -p classes generated-sources/r
res=''
pkgs=''
for f in aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")")
  if [ -f "$d/classes.jar" ]; then (cd classes && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
assets=''
if [ -d ../src/main/assets ]; then assets='-A ../src/main/assets'; fi
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res $assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -F resources.ap_
