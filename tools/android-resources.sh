#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes onto the class path, their resources for aapt),
# makes the edits that Debian's aapt (v1, API 29 framework) needs, and links the app's resources into
# R classes (target/generated-sources/r) and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
# the build folder (Maven's project.build.directory)
T=${1:-target}
OUT=$T
mkdir -p $T/classes $T/test-classes $T/aar $OUT/generated-sources/r

# aapt v1 edits on a copy of a res/ folder
fix_res() {
  local dir=$1
  find "$dir" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
  find "$dir" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  find "$dir" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e \
    's{(<declare-styleable\b.*?</declare-styleable>)}{my $s=$1; $s =~ s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; $s =~ s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g; $s}gse'
  find "$dir" -name '*.xml' -path '*/layout*' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
}

PKGS=()
RES_ARGS=()
for aar in $T/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
    [ -d "$d/res" ] && fix_res "$d/res"
  fi
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS+=("$pkg")
    RES_ARGS+=(-S "$d/res")
  fi
done

# test-scope AARs (androidx.test:monitor and the like)
for aar in $T/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$T/aars/main/$(basename "$aar")" ] && continue
  d=$T/aar-test/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/test-classes -x 'META-INF/MANIFEST.MF'
  fi
done

rm -rf $OUT/app-res && cp -r src/main/res $OUT/app-res && fix_res $OUT/app-res
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf $OUT/generated-sources/r && mkdir -p $OUT/generated-sources/r
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --custom-package com.obdera.oruxmapsbeta ${EXTRA:+--extra-packages "$EXTRA"} \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $OUT/app-res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J $OUT/generated-sources/r -F $OUT/resources.ap_
