#!/usr/bin/env bash
# Called by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to $T/aar.
#  - unzips each AAR's classes.jar (and libs/*.jar) into $T/classes: on the compile AND test class paths
#  - compiles app + library res with Debian's aapt (API 29) into $T/android/resources.ap_ (Robolectric reads it,
#    see src/test/resources/com/android/tools/test_config.properties)
#  - generates R.java for the app package and for every library whose classes read their own R, and the app's
#    BuildConfig; javac -> $T/classes
#  - writes the view binding classes of the app's layouts into $T/android/bindings (a Kotlin source root)
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd)   # project dir
T=${1:-$B/target}                  # project.build.directory
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "android-prep: run  apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/android"; mkdir -p "$T/aar-x" "$T/android/gen" "$T/classes"
S=(); P=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\\$" >/dev/null; then P+=("$pkg"); fi
  [ -d "$d/res" ] || continue
  # aapt knows API 29 only: drop library res folders for API 30+ (here: core-splashscreen's values-v31,
  # which sets android:windowSplashScreen*); Robolectric on SDK 35 then uses the <= v29 variants
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
  # aapt v1 has no <id name=".."/> tag (lifecycle-runtime, lifecycle-viewmodel, savedstate use it)
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  S+=(-S "$d/res")
done
EXTRA=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -I "$FW" -J "$T/android/gen" --extra-packages "$EXTRA" -F "$T/android/resources.ap_"
cat > "$T/android/gen/com/garlalin/management/BuildConfig.java" <<'EOF'
package com.garlalin.management;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean REMOTE_CONFIG_ENABLED = true;
}
EOF
javac -nowarn -d "$T/classes" $(find "$T/android/gen" -name '*.java')
python3 "$B/gen-bindings.py" "$B/src/main/res" "$T/android/bindings"
echo "android-prep: $((${#S[@]}/2)) library res dirs; R also for $EXTRA"
