#!/usr/bin/env bash
# build-res.sh BASEDIR BUILDDIR
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy put the AARs in
# BUILDDIR/aar (NN-name.aar, NN = resource precedence) and BUILDDIR/test-aar.
#  1. unzips every AAR; its classes.jar (and libs/*.jar) go into BUILDDIR/classes (test AARs: test-classes),
#     which javac and surefire already have on their class paths;
#  2. aapt (Debian's aapt1 + framework-res.apk, API 29) compiles app + library resources into
#     BUILDDIR/resources.ap_ (with assets) and writes R.java for the app package and for every library
#     package whose R class the library bytecode references, all with the ids of that one table.
set -euo pipefail
base=$1 out=$2
fw=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do
  command -v "$t" >/dev/null || { echo "build-res.sh: '$t' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "build-res.sh: $fw missing: apt-get install -y android-framework-res" >&2; exit 1; }

shopt -s nullglob
gen=$out/generated-sources/r
stamp=$out/aar/.done
if [ -f "$stamp" ] && [ -f "$out/resources.ap_" ] && [ -z "$(find "$0" "$base/pom.xml" "$base/src/main/AndroidManifest.xml" \
     "$base/src/main/res" "$base/src/main/assets" "$out"/aar/*.aar "$out"/test-aar/*.aar -newer "$stamp" 2>/dev/null | head -n1)" ]; then
  echo "build-res.sh: resources up to date"; exit 0
fi

unpack() { # unpack AAR CLASSES_DIR
  local dir=${1%.aar}
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

res=() pkgs=()
bytecode=$(mktemp) && trap 'rm -f "$bytecode"' EXIT
for a in "$out"/aar/*.aar; do
  unpack "$a" "$out/classes"
  d=${a%.aar}
  [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" >> "$bytecode"
  if [ -d "$d/res" ]; then
    # aapt2-only syntax in AAR values that aapt1 rejects:
    #  <id name="x"/>                         -> <item type="id" name="x"/>   (lifecycle, savedstate)
    #  <attr format="float" name="android:alpha"/> in a styleable -> no format (constraintlayout 2.x)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    #  forward references to ids defined later in the same layout (material) -> "@+id/x"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
for a in "$out"/test-aar/*.aar; do unpack "$a" "$out/test-classes"; done

# R classes only for library packages whose bytecode uses them (e.g. androidx/core/R$styleable)
extra=()
for p in "${pkgs[@]}"; do
  if grep -qaF "${p//.//}/R\$" "$bytecode"; then extra+=("$p"); fi
done

extra_list=$(IFS=:; echo "${extra[*]}")
rm -rf "$gen" && mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" \
  -J "$gen" \
  --extra-packages "$extra_list" \
  -F "$out/resources.ap_"
{ set +x; } 2>/dev/null
# aapt1's R.java is ~80% Javadoc (2 MB per package); strip it so javac has ~5x less to parse
find "$gen" -name R.java -exec sed -i '/^[[:space:]]*\/\*\*/,/\*\//d' {} +
touch "$stamp"
