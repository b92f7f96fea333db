#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks the AARs that Maven copied to
# target/aars, links the app's and the libraries' resources with Debian's aapt into the resource
# apk Robolectric loads, and compiles the libraries' R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" && mkdir -p "$T/aar" "$T/gen" "$T/classes"
res_args=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  # aapt 10 knows API 29: drop resources for API 30 and newer, and rewrite what it can't read.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>||g' {} +
  res_args+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
  -A src/main/assets -F "$T/nabu-resources.apk" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The hand-written R.java keeps its ids: each must equal the one aapt gave.
app_r="$T/gen/fi/dordenix/nabu/R.java"
grep -o '[A-Za-z_]*=0x7f[0-9a-f]*' src/main/java/fi/dordenix/nabu/R.java | while read -r field; do
  grep -q "int ${field};" "$app_r" || { echo "R.java id differs from aapt's: $field" >&2; exit 1; }
done
rm "$app_r"
# ResourcesCompat reads this field, which aapt 10 does not make (it does not know android:lStar).
find "$T/gen" -name R.java -exec sed -i \
  's|\(public static int ColorStateListItem_lStar=\([0-9]*\);\)|\1 public static int ColorStateListItem_android_lStar=\2;|' {} +
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"
