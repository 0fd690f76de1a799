#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml, exec-maven-plugin execution "android-res").
#
# Turns the project's .aar dependencies into things javac/kotlinc/Robolectric can use:
#   * classes.jar (+ libs/*.jar) of every aar  -> target/classes  (test-only aars -> target/test-classes)
#   * res/ of every main aar + src/main/res    -> ONE aapt v1 run  -> target/resources.ap_
#   * R.java for the app (written by aapt) and for every library package (from the library's
#     R.txt, valued from the app's R.txt = the final ids) -> target/generated-sources/aapt
#
# Inputs, written by maven-dependency-plugin:build-classpath in Maven's dependency order:
#   target/aar/main.txt  aars of scope compile+runtime
#   target/aar/all.txt   aars of every scope (adds test-only aars, e.g. androidx.test:monitor)
#
# Usage: android-res.sh <basedir> <target dir> <android-all jar>
# Needs: bash, unzip, sed, awk, javap (JDK; $JAVAP), Debian packages aapt + android-framework-res.
set -euo pipefail

basedir=$1
target=$2
android_all=$3
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}
javap=${JAVAP:-javap}

work=$target/aar
gen=$target/generated-sources/aapt
manifest=$basedir/src/main/AndroidManifest.xml
app_res=$basedir/src/main/res
app_assets=$basedir/src/main/assets

command -v "$aapt" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

# ---------------------------------------------------------------- 0. up to date?
inputs=("$app_res")
[ -d "$app_assets" ] && inputs+=("$app_assets")
stamp=$( { cat "$work/main.txt" "$work/all.txt" "${BASH_SOURCE[0]}" "$manifest"
           find "${inputs[@]}" -type f -print0 | sort -z | xargs -0 sha1sum; } | sha1sum)
if [ -f "$work/stamp" ] && [ "$(cat "$work/stamp")" = "$stamp" ] && [ -f "$target/resources.ap_" ] && [ -d "$gen" ]; then
  echo "android-res: up to date"
  exit 0
fi

rm -rf "$gen" "$work/x" "$work/supplement" "$work/stamp"
mkdir -p "$gen" "$work/x" "$target/classes" "$target/test-classes"

IFS=: read -r -a main_aars <<<"$(cat "$work/main.txt")"
IFS=: read -r -a all_aars <<<"$(cat "$work/all.txt")"
is_main() { local a; for a in "${main_aars[@]}"; do [ "$a" = "$1" ] && return 0; done; return 1; }

# ---------------------------------------------------------------- 1. unpack
res_args=()          # -S <dir> for every library that has resources, in dependency order
declare -A rtxt=()   # java package -> R.txt files of the aars using that package
for aar in "${all_aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$work/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  dest=$target/test-classes
  is_main "$aar" && dest=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  is_main "$aar" || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -s "$dir/R.txt" ] && rtxt[$pkg]="${rtxt[$pkg]:-} $dir/R.txt"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

# ---------------------------------------------------------------- 2. aapt2-only syntax -> aapt v1 syntax
# Only in the unpacked LIBRARY copies; each rewrite means the same thing to aapt2.
#   <id name="x"/>                      aapt v1 only knows <item type="id" name="x"/>
#   <attr format=".." name="android:x"> aapt v1 reads it as a re-definition of a framework attr
#   <dimen name="x">30%</dimen>         aapt v1 only accepts fractions as <item type="dimen">
#   "@id/x" before "@+id/x" (layouts)   aapt v1 resolves ids in file order
find "$work/x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  {} +
find "$work/x" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

# ---------------------------------------------------------------- 3. framework supplement
# framework-res.apk is API 29. Public framework symbols referenced by the resources that only
# exist in later APIs (core 1.9: android:lStar; material 1.6 values-v31: @android:color/system_*)
# are declared in a tiny extra "android" package with their REAL ids, read from android.R in
# the android-all jar, and passed to aapt as a second -I (aapt merges both into package 0x01).
{
  grep -rhoE '[@?]android:[a-z]+/[A-Za-z0-9_.]+' "$app_res" "$work"/x/*/res 2>/dev/null \
    | sed -E 's/^[@?]android:([a-z]+)\//\1 /' || true
  grep -rhoE '\?android:[A-Za-z0-9_]+([^/A-Za-z0-9_]|$)' "$app_res" "$work"/x/*/res 2>/dev/null \
    | sed -E 's/^\?android:([A-Za-z0-9_]+).*/attr \1/' || true
  grep -rhoE '(<attr|<item) name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=' "$app_res" "$work"/x/*/res 2>/dev/null \
    | sed -E 's/.*android:([A-Za-z0-9_]+).*/attr \1/' || true
} | sort -u >"$work/refs.txt"
"$aapt" dump resources "$fw" 2>/dev/null \
  | sed -nE 's/.*spec resource 0x[0-9a-f]+ android:([a-z]+)\/([^:]+):.*/\1 \2/p' | sort -u >"$work/fw.txt"
comm -23 "$work/refs.txt" "$work/fw.txt" >"$work/missing.txt"
extra_include=()
assets=()
[ -d "$app_assets" ] && assets=(-A "$app_assets")   # Robolectric reads assets from the resource apk
if [ -s "$work/missing.txt" ]; then
  sup=$work/supplement
  mkdir -p "$sup/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >"$sup/AndroidManifest.xml"
  # shellcheck disable=SC2046
  "$javap" -constants -cp "$android_all" $(awk '{print "android.R$" $1}' "$work/missing.txt" | sort -u) 2>/dev/null \
    | awk -v missing="$work/missing.txt" -v out="$sup/res/values" '
      BEGIN {
        while ((getline line < missing) > 0) { split(line, a, " "); f = a[2]; gsub(/\./, "_", f); want[a[1] " " f] = a[2] }
        stub["attr"] = "<attr name=\"%s\"/>";             stub["color"] = "<color name=\"%s\">#00000000</color>"
        stub["dimen"] = "<dimen name=\"%s\">0dp</dimen>"; stub["string"] = "<string name=\"%s\"></string>"
        stub["bool"] = "<bool name=\"%s\">false</bool>";  stub["integer"] = "<integer name=\"%s\">0</integer>"
        stub["style"] = "<style name=\"%s\" parent=\"\"/>"; stub["drawable"] = "<drawable name=\"%s\">#00000000</drawable>"
        stub["id"] = "<item type=\"id\" name=\"%s\"/>"
      }
      /class android\.R\$/ { t = $0; sub(/.*android\.R\$/, "", t); sub(/[^a-z].*/, "", t); next }
      $4 == "int" && $6 == "=" { v = $7; sub(/;/, "", v); id[t " " $5] = v }
      END {
        print "<resources>" > (out "/values.xml"); print "<resources>" > (out "/public.xml")
        for (k in want) {
          split(k, a, " "); type = a[1]; name = want[k]
          if (!(k in id)) { printf "  note: android:%s/%s is in neither framework-res nor android.R (ignored)\n", type, name; continue }
          if (!(type in stub)) { printf "cannot stub android:%s/%s\n", type, name > "/dev/stderr"; exit 1 }
          printf stub[type] "\n", name > (out "/values.xml")
          printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id[k] > (out "/public.xml")
          n++
        }
        print "</resources>" > (out "/values.xml"); print "</resources>" > (out "/public.xml")
        printf "  framework supplement: %d symbols newer than API 29 (see %s/public.xml)\n", n, out
      }'
  "$aapt" package -f -x -M "$sup/AndroidManifest.xml" -S "$sup/res" -F "$sup/android-supplement.apk"
  extra_include=(-I "$sup/android-supplement.apk")
fi

# ---------------------------------------------------------------- 4. aapt
# aapt v1 links against API 29, which has no foregroundServiceType "specialUse" (API 34): aapt gets a
# copy of the manifest without that attribute; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="specialUse"//' "$manifest" >"$work/AndroidManifest.xml"
# "ResTable_typeSpec entry count inconsistent" / "is beyond type entryCount" warnings come from
# the two "android" packages and are harmless; they are filtered out.
"$aapt" package -f -m --auto-add-overlay \
  -M "$work/AndroidManifest.xml" \
  -I "$fw" "${extra_include[@]}" \
  -S "$app_res" "${res_args[@]}" \
  "${assets[@]}" \
  -J "$gen" \
  --output-text-symbols "$work" \
  -F "$target/resources.ap_" \
  2> >(grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' >&2)

# ---------------------------------------------------------------- 5. library R classes
# As AGP does: each library package gets an R class with just the symbols of its own R.txt,
# valued from the app's R.txt (the final ids).
for pkg in "${!rtxt[@]}"; do
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); val[k] = $0; next }
    { k = $2 " " $3
      if (!(k in val)) { skipped++; next }   # stale transitive symbol, e.g. from an older appcompat
      if (k in seen) next
      seen[k] = 1
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END { printf "/* Generated by build/android-res.sh */\npackage %s;\n\npublic final class R {\n", pkg
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}"
          if (skipped) printf "  %s: %d R.txt symbols not in the app (skipped)\n", pkg, skipped > "/dev/stderr" }' \
    "$work/R.txt" ${rtxt[$pkg]} >"$out"
done

echo "$stamp" >"$work/stamp"
echo "android-res: $(( ${#res_args[@]} / 2 )) library res dirs, ${#rtxt[@]} library R classes -> $target/resources.ap_"
