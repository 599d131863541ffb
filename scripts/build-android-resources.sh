#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# written target/aars-main.txt and target/aars-all.txt (':'-separated lists of the resolved .aar files,
# in Maven's resolution order).
#
#  1. unpacks every AAR into target/aar/<artifact>-<version>/
#  2. main-scope AARs: classes.jar (+ libs/*.jar) are unzipped into target/classes, so kotlinc, javac
#     and surefire see them (Maven never puts an .aar on a class path).
#     Test-only AARs (androidx.test:monitor, espresso-idling-resource, from Robolectric): classes go to
#     target/aar-test-classes (surefire additionalClasspathElements).
#  3. compiles src/main/res + every AAR's res/ with Debian's aapt (v1) against framework-res.apk
#     (API 29) into target/resources.ap_, and writes R.java with final ids for com.scwang.wave and
#     every library package into target/generated-sources/aapt. The manifest package's R is
#     hand-written in src/main/java and is NOT generated (--custom-package moves it away).
#  4. checks that every resource R.java names and the build defines got R.java's id, and that every symbol
#     a library's R.txt promises exists.
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
FRAMEWORK_API=${FRAMEWORK_API:-29}   # API level of Debian's framework-res.apk
APP_RES=$BASEDIR/src/main/res
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
HAND_R=$BASEDIR/src/main/java/com/solvitra/bluetoothdevice/batterylevel/kk/R.java
CUSTOM_PKG=com.scwang.wave           # receives the app's own R class (same ids as the hand-written one)

# Framework attributes newer than API 29 that AAR res/values reference: name id format.
# Ids are public, frozen platform ids (android.R.attr.* in the android-all jar).
COMPAT_ATTRS=(
  "lStar 0x01010647 float"           # API 31; androidx.core >= 1.7 ColorStateListItem
)

command -v "$AAPT" >/dev/null || { echo "ERROR: aapt not found - run scripts/install-build-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "ERROR: $FRAMEWORK_RES missing - run scripts/install-build-deps.sh" >&2; exit 1; }

AAR_DIR=$TARGET/aar
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/aar-test-classes
GEN=$TARGET/generated-sources/aapt
rm -rf "$AAR_DIR" "$TEST_CLASSES" "$GEN" "$TARGET/android-compat"
mkdir -p "$AAR_DIR" "$CLASSES" "$TEST_CLASSES" "$GEN"

list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN_AARS < <(list "$TARGET/aars-main.txt")
mapfile -t ALL_AARS < <(list "$TARGET/aars-all.txt")

unjar() { # jar destdir
  unzip -q -o "$1" -d "$2"
  rm -f "$2/module-info.class"       # a library's module descriptor must not make the app a module
}

# --- 1+2: unpack, classes --------------------------------------------------------------------------
res_args=()
pkgs=()
declare -A is_main=()
for aar in "${MAIN_AARS[@]}"; do
  is_main[$aar]=1
  name=$(basename "$aar" .aar)
  dir=$AAR_DIR/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$CLASSES"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$CLASSES"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk is API 29: drop resource folders for newer platforms (values-v31 ...)
    for d in "$dir"/res/*/; do
      v=$(basename "$d" | grep -oE -- '-v[0-9]+(-|$)' | tr -dc '0-9' || true)
      if [ -n "$v" ] && [ "$v" -gt "$FRAMEWORK_API" ]; then
        echo "[aar] $name: skipping res/$(basename "$d") (API $v > $FRAMEWORK_API)"
        rm -rf "$d"
      fi
    done
    # aapt2-only shorthand <id name="x"/> (lifecycle, savedstate ...) -> aapt1's <item type="id" .../>
    { grep -rlE '<id[[:space:]]+name=' "$dir/res" --include='*.xml' || true; } | xargs -r sed -i -E \
      's#<id[[:space:]]+name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then       # the library's code references <its package>.R
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

for aar in "${ALL_AARS[@]}"; do
  [ -n "${is_main[$aar]:-}" ] && continue
  name=$(basename "$aar" .aar)
  dir=$AAR_DIR/test/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$TEST_CLASSES"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$TEST_CLASSES"; done
  [ -s "$dir/R.txt" ] && echo "WARNING: test-only AAR $name has resources; they are not compiled" >&2
done

# --- 3: aapt ---------------------------------------------------------------------------------------
# A tiny extra "android" package (id 0x01) holding the newer framework attributes, used as a second -I.
compat=$TARGET/android-compat
mkdir -p "$compat/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$compat/AndroidManifest.xml"
{ echo '<resources>'; for a in "${COMPAT_ATTRS[@]}"; do set -- $a; echo "  <attr name=\"$1\" format=\"$3\"/>"; done; echo '</resources>'; } > "$compat/res/values/attrs.xml"
{ echo '<resources>'; for a in "${COMPAT_ATTRS[@]}"; do set -- $a; echo "  <public type=\"attr\" name=\"$1\" id=\"$2\"/>"; done; echo '</resources>'; } > "$compat/res/values/public.xml"
"$AAPT" package -f -x -M "$compat/AndroidManifest.xml" -S "$compat/res" -F "$compat/android-compat.apk"

extra=$(IFS=:; echo "${pkgs[*]}")
echo "[aapt] ${#MAIN_AARS[@]} main AARs, $(( ${#res_args[@]} / 2 )) with res; R classes for $CUSTOM_PKG:$extra"

assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")

# -S order: app first, then AARs in Maven's order (first match wins; later dirs are overlays).
# The lookups of the compat ids past the end of framework-res's attr table log a warning each; drop those.
set +e
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -I "$compat/android-compat.apk" \
  -J "$GEN" --custom-package "$CUSTOM_PKG" --extra-packages "$extra" \
  --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_" 2>&1 \
  | grep -vE 'is beyond type entryCount|ResTable_typeSpec entry count inconsistent'
status=${PIPESTATUS[0]}
set -e
[ "$status" -eq 0 ] || { echo "ERROR: aapt failed ($status)" >&2; exit "$status"; }

# --- 4: checks -------------------------------------------------------------------------------------
manifest_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
if [ -e "$GEN/${manifest_pkg//.//}/R.java" ]; then
  echo "ERROR: aapt generated an R class for $manifest_pkg (would clash with the hand-written one)" >&2
  exit 1
fi

awk '$1 == "int" { print $2, $3, tolower($4) }' "$TARGET/R.txt" | sort > "$TARGET/R.aapt.txt"

# every resource that R.java names and the build defines must have R.java's id (R.java also lists
# resources the app does not ship; those are not compiled and not checked)
awk '
  /class[ \t]+[A-Za-z0-9_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") { t = $(i+1); sub(/[^A-Za-z0-9_].*/, "", t) } }
  /int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*0x/ {
    line = $0; sub(/.*int[ \t]+/, "", line); split(line, a, /[ \t]*=[ \t]*/); v = a[2]; sub(/;.*/, "", v)
    print t, a[1], tolower(v)
  }' "$HAND_R" | sort > "$TARGET/R.handwritten.txt"
wrong=$(awk 'NR == FNR { id[$1 " " $2] = $3; next } ($1 " " $2) in id && id[$1 " " $2] != $3 { print $1, $2, $3, id[$1 " " $2] }' \
  "$TARGET/R.aapt.txt" "$TARGET/R.handwritten.txt")
if [ -n "$wrong" ]; then
  echo "ERROR: resources whose compiled id differs from the hand-written R.java (type name wanted got):" >&2
  echo "$wrong" >&2
  echo "Pin them in src/main/res/values/public.xml (ids also need src/main/res/values/ids.xml)" >&2
  exit 1
fi
# every resource in src/main/res must be one that R.java names, or app code could not reach it
for f in "$APP_RES"/*/*; do
  d=$(basename "$(dirname "$f")"); n=$(basename "$f"); n=${n%%.*}
  case "$d" in values*) continue ;; esac
  grep -q "^${d%%-*} $n " "$TARGET/R.handwritten.txt" || { echo "ERROR: $d/$n is not in R.java" >&2; exit 1; }
done

# every symbol a library's R.txt lists must exist (else NoSuchFieldError at run time)
awk '{ print $2, $3 }' "$TARGET/R.txt" | sort -u > "$TARGET/R.names.txt"   # int and int[] symbols
for r in "$AAR_DIR"/*/R.txt; do
  [ -s "$r" ] || continue
  missing=$(awk '{ print $2, $3 }' "$r" | sort -u | comm -23 - "$TARGET/R.names.txt")
  [ -z "$missing" ] || { echo "ERROR: $(dirname "$r") expects resources aapt did not produce:" >&2; echo "$missing" >&2; exit 1; }
done

echo "[aapt] $(awk 'NR == FNR { k[$1 " " $2]; next } ($1 " " $2) in k' "$TARGET/R.aapt.txt" "$TARGET/R.handwritten.txt" | wc -l) R.java ids verified; $TARGET/resources.ap_"
