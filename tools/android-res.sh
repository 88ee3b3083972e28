#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar-files into
#   * library classes (classes.jar + libs/*.jar) unpacked into target/classes
#     (androidx.test.* AARs, which are test-only, into target/test-classes),
#   * one aapt (v1) run over src/main/res + every AAR's res/ giving
#     target/generated-sources/r/**/R.java and target/resources.ap_ (binary resources),
#   * target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Usage: tools/android-res.sh <project.basedir> <project.build.directory> <app package>
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$(mkdir -p "${2:-$B/target}" && cd "${2:-$B/target}" && pwd); PKG=${3:-com.placement.papers.hub}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
EX=$T/aars; GEN=$T/generated-sources/r; APK=$T/resources.ap_; CFG=$T/test-classes/com/android/tools/test_config.properties
# Up to date? (nothing among the inputs is newer than the resource APK)
if [ -f "$APK" ] && [ -f "$CFG" ] && [ -d "$GEN" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" \
     "$T/aar-files" "${BASH_SOURCE[0]}" -newer "$APK" -print -quit)" ]; then exit 0; fi
rm -rf "$EX" "$GEN"; mkdir -p "$EX" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
uz() { local r=0 out; out=$(unzip -qqo "$@" 2>&1) || r=$?  # 11 = a pattern matched nothing
        [ $r -eq 0 ] || [ $r -eq 11 ] || { echo "$out" >&2; return $r; }; }
res=(); pkgs=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); d=$EX/$name; mkdir -p "$d"
  uz "$aar" -d "$d" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*'
  case "$name" in androidx.test.*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then uz "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 fixes: <id name=x/> -> <item type="id" .../>; no format= on android:* attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt1 wants forward references to ids declared: @id/x -> @+id/x outside values/
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# R classes that the app code reads although no AAR here defines that package
pkgs+=(com.just.agentweb)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$APK"
cat > "$CFG" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$PKG
PROPS
