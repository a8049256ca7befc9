#!/usr/bin/env bash
# Runs in generate-sources (maven-dependency-plugin copied each AAR to target/aar-files/).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes   (so kotlinc/javac/surefire see them)
#  2. aapt: app res + every AAR's res -> R.java for app + every library package, and target/app.ap_
#  3. com/android/tools/test_config.properties for Robolectric binary resources
set -euo pipefail
BASE="$1"; T="$BASE/target"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aapt" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/aar-res" "$T/test-classes/com/android/tools"

# 0. unzip each copied .aar (maven-dependency-plugin:copy-dependencies -> target/aar-files)
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
done
# 1. classes
for d in "$T"/aar/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
done

# 2. resources. Copy each AAR's res (aapt1 vs Android-10 framework: drop attrs it does not know)
RES_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$T/aar-res/$n"; cp -r "$d/res" "$T/aar-res/$n"
    # aapt1 knows no <id name=".."/> tag (aapt2 syntax) and Android 10 has no android:lStar (API 31)
    { grep -rlE 'android:lStar|<id name=' "$T/aar-res/$n" || true; } | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g'
    RES_ARGS+=(-S "$T/aar-res/$n")
  fi
done
# aapt1 links against the Android 10 framework: its copy of the manifest drops what API 31+ added
# (Robolectric reads the real manifest)
sed -E -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="specialUse"//' \
  "$MANIFEST" > "$T/aapt/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/app.ap_"

# the app's own R.java is checked in (ids pinned by res/values/public.xml): drop aapt's copy
rm -f "$T/generated-sources/r/cn/dorvaza/king/R.java"
# AIDL interfaces -> Java
if [ -d "$BASE/src/main/aidl" ]; then
  find "$BASE/src/main/aidl" -name '*.aidl' | while read -r f; do
    aidl -I"$BASE/src/main/aidl" -o"$T/generated-sources/aidl" "$f"; done
fi

# 3. Robolectric test config
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
P
