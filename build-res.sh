#!/usr/bin/env bash
# Android resource step for a plain-Maven build. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:build-classpath listed every resolved AAR in target/aars.txt.
#  1. unpack each AAR; put its classes.jar (+ libs/*.jar) into target/classes, which is on the
#     compile, test-compile and surefire class paths (Maven never puts an .aar on a class path);
#  2. merge library <application> children (activities, services, meta-data) into the manifest;
#  3. aapt (v1) package: app res + every AAR's res as overlays, R.java for the app package and
#     for every library package (--extra-packages), packaged resources in target/resources.ap_;
#  4. write com/android/tools/test_config.properties for Robolectric's binary resources mode.
set -euo pipefail
cd "$(dirname "$0")"

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29
T=${1:-target}
AAR_LIST=$T/aars.txt
UNPACK=$T/aar-unpacked
GEN=$T/generated-sources/r
CFG=$T/generated-test-resources/robolectric/com/android/tools
APK=$T/resources.ap_
STAMP=$T/aapt.stamp
MANIFEST=src/main/AndroidManifest.xml
MERGED=$T/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "build-res: installing aapt android-framework-res unzip" >&2
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# Up to date? (no input newer than the stamp; build-classpath rewrites aars.txt only on change)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$CFG/test_config.properties" ] && [ -d "$T/classes/androidx" ] &&
   [ -z "$(find src/main/res "$MANIFEST" "$AAR_LIST" "$0" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "build-res: up to date"
  exit 0
fi

# start clean: stale AAR classes of an old version must not survive (app classes get recompiled
# anyway because R.java is regenerated)
rm -rf "$UNPACK" "$GEN" "$APK" "$T/classes"
mkdir -p "$UNPACK" "$GEN" "$CFG" "$T/classes"

res_args=()
extra=()
lib_app_xml=""
i=0
for aar in $(tr ':' '\n' < "$AAR_LIST"); do
  i=$((i + 1))
  d="$UNPACK/$(printf %02d $i)-$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2-only syntax -> aapt v1:  <id name="x"/>;  <attr format=".." name="android:x"/> in styleables
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # aapt v1 rejects forward @id/ references that aapt2 accepts
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  # children of the library's <application> element, for the manifest merge
  lib_app_xml+=$(perl -0777 -ne 'print "$1\n" if m{<application\b[^>]*(?<!/)>(.*?)</application>}s' "$d/AndroidManifest.xml")
  # library code references <library package>.R.*: generate that R if the AAR has symbols
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then extra+=("$pkg"); fi
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class"

# Poor man's manifest merge: library <application> children go into the app's <application>
LIBXML="$lib_app_xml" APP_PKG="$APP_PKG" perl -0777 -pe '
  my $l = $ENV{LIBXML};
  $l =~ s/\$\{applicationId\}/$ENV{APP_PKG}/g;
  $l =~ s/\s+tools:\w+="[^"]*"//g;
  s{</application>}{$l\n    </application>}' "$MANIFEST" > "$MERGED"

extra_csv=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$MERGED" -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  ${extra_csv:+--extra-packages "$extra_csv"} \
  -J "$GEN" -F "$APK" > "$T/aapt.log" 2>&1 ||
  { grep -v 'nothing matches overlay' "$T/aapt.log" >&2; echo "build-res: aapt failed" >&2; exit 1; }

abs() { echo "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"; }
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$(abs "$MERGED")
android_resource_apk=$(abs "$APK")
android_custom_package=$APP_PKG
PROPS
touch "$STAMP"
echo "build-res: aapt OK ($i AARs, ${#extra[@]} library R packages)"
