#!/bin/sh
# Builds the resource APK that Robolectric reads (target/res.ap_) and the R classes of the AARs,
# with Debian's aapt. Run by the build from target/, after the AARs are copied to target/aars.
# The app's own R.java is committed, so aapt's copy of it is dropped.
set -e
src=../src/main
S=
P=
for a in aars/*.aar; do
  d=${a%.aar}
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$a")
  [ -d "$d/res" ] || continue
  # aapt2's <id name=.../> shorthand, in the form Debian's aapt reads
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M $src/AndroidManifest.xml \
  -S $src/res $S -A $src/assets --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.ap_
rm generated-sources/r/io/vivi/display/R.java
