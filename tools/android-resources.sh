#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources. Env (set in pom.xml): BASEDIR TARGET APP_PACKAGE HANDWRITTEN_R_PACKAGES
# FRAMEWORK_RES CAPACITOR_DIR MAIN_AARS TEST_AARS (AAR paths, ':'-separated, from dependency:build-classpath).
#  1. unpack each AAR; classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test-only AARs)
#  2. merge assets: Capacitor's (native-bridge.js) + the app's assets/
#  3. aapt (v1) links app + Capacitor + library res against framework-res.apk (API 29) + a stub for API 30+ ids
#  4. R.java only for library packages whose R some class or source refers to; never for the handwritten-R packages
#  5. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}" "${HANDWRITTEN_R_PACKAGES:?}" "${FRAMEWORK_RES:?}" "${CAPACITOR_DIR:?}"
: "${MAIN_AARS:?}" "${TEST_AARS:?}"
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -d "$CAPACITOR_DIR/src/main/java" ] || { echo "no $CAPACITOR_DIR: run npm ci" >&2; exit 1; }
AAR_DIR="$TARGET/aar"; AAPT_DIR="$TARGET/aapt"; R_DIR="$TARGET/generated-sources/aapt-r"
rm -rf "$AAR_DIR" "$AAPT_DIR" "$R_DIR"
mkdir -p "$AAR_DIR" "$AAPT_DIR/r" "$AAPT_DIR/assets" "$R_DIR" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
N=0; MAIN_DIRS=(); TEST_DIRS=()
unpack() {  # $1 list file, $2 class output dir, $3 name of the array receiving the unpacked dirs
  local -n dirs=$3; local aar d jar
  [ -s "$1" ] || return 0
  mapfile -t aars < <(tr ':' '\n' < "$1")
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    N=$((N + 1)); d="$AAR_DIR/$(printf '%03d' $N)-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi; done
    dirs+=("$d")
  done
}
unpack "$MAIN_AARS" "$TARGET/classes" MAIN_DIRS
unpack "$TEST_AARS" "$TARGET/test-classes" TEST_DIRS
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"
JARS=(); for j in "$AAR_DIR"/*/classes.jar "$AAR_DIR"/*/libs/*.jar; do [ -f "$j" ] && JARS+=("$j"); done
# AAR classes share one output dir: fail on any entry in two jars (e.g. same META-INF/*.kotlin_module)
DUPS=$(for j in "${JARS[@]}"; do unzip -Z1 "$j"; done | grep -v -e '/$' -e '^META-INF/MANIFEST.MF$' | sort | uniq -d)
[ -z "$DUPS" ] || { printf 'entry in several AAR jars:\n%s\n' "$DUPS" >&2; exit 1; }
RES_ARGS=(-S "$CAPACITOR_DIR/src/main/res"); LIB_PACKAGES=(com.getcapacitor.android)
for d in "${MAIN_DIRS[@]}"; do
  if [ -d "$d/res" ]; then   # aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then  # library with resources: its package gets an R class if anything reads it
    LIB_PACKAGES+=("$(sed -n -E 's/.*[[:space:]]package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# library packages whose R is read: "<pkg>/R$" in a class of any AAR jar, or "<pkg>.R" in a project/Capacitor source
REFERENCED=$( { for j in "${JARS[@]}"; do unzip -p "$j" '*.class' 2>/dev/null || true; done \
                  | { grep -aoF -f <(printf '%s\n' "${LIB_PACKAGES[@]}" | sed 's#\.#/#g; s#$#/R$#') || true; } | sed 's#/R\$$##; s#/#.#g'
                { grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\b' "$BASEDIR/src" "$CAPACITOR_DIR/src/main/java" || true; } | sed 's/\.R$//'
              } | sort -u)
IFS=: read -r -a HANDWRITTEN <<< "$HANDWRITTEN_R_PACKAGES"
R_PACKAGES=$(comm -12 <(printf '%s\n' "${LIB_PACKAGES[@]}" | grep . | sort -u) <(printf '%s\n' "$REFERENCED") \
             | { grep -vxF -f <(printf '%s\n' "${HANDWRITTEN[@]}") || true; })
[ -n "$R_PACKAGES" ] || { echo "no library R package found" >&2; exit 1; }
# aapt v1 always writes an R.java for the manifest package; --custom-package renames that one to the first
# library package, so no R.java is ever written for the app (or the other handwritten) package.
FIRST_R=$(head -n1 <<< "$R_PACKAGES"); OTHER_R=$(tail -n +2 <<< "$R_PACKAGES" | paste -sd: -)
cp -r "$CAPACITOR_DIR/src/main/assets/." "$AAPT_DIR/assets/"
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$AAPT_DIR/assets/"
aapt package -f -x -M "$BASEDIR/aapt-stub/AndroidManifest.xml" -S "$BASEDIR/aapt-stub/res" -F "$AAPT_DIR/android-stub.apk"
aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -I "$AAPT_DIR/android-stub.apk" -A "$AAPT_DIR/assets" \
  --custom-package "$FIRST_R" --extra-packages "$OTHER_R" \
  -J "$AAPT_DIR/r" -F "$AAPT_DIR/resources.ap_" \
  2> >(grep -v -e '^ResourceType W' -e 'is beyond type entryCount' -e 'Package not found for resource #0101' >&2 || true)
for p in "${HANDWRITTEN[@]}"; do
  [ ! -e "$AAPT_DIR/r/${p//.//}/R.java" ] || { echo "aapt wrote an R.java for handwritten package $p" >&2; exit 1; }
done
cp -r "$AAPT_DIR/r/." "$R_DIR/"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$BASEDIR/src/main/AndroidManifest.xml" "$AAPT_DIR/resources.ap_" "$APP_PACKAGE" \
  > "$TARGET/test-classes/com/android/tools/test_config.properties"
