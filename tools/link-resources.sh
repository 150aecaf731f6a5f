#!/usr/bin/env bash
# Build step (generate-sources): unpacks each AAR, puts its classes on the class path (target/classes), compiles
# every AAR's res/ and src/main/res with aapt2 (from Debian's aapt package) and links them into the R classes
# (one per package) and the resource apk, then writes Robolectric's test_config.properties.
# Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
base=$(pwd)
target=$base/target
aars=$target/aars
classes=$target/classes
flat=$target/flat
rdir=$target/generated-sources/r
mkdir -p "$aars" "$classes" "$flat" "$rdir" "$classes/com/android/tools"

for file in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

overlays=()
packages=()
for aar in "$aars"/*/; do
  aar=${aar%/}
  name=$(basename "$aar")
  if [ ! -e "$aar/.classes-done" ]; then
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    touch "$aar/.classes-done"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    [ -f "$flat/$name.zip" ] || aapt2 compile --dir "$aar/res" -o "$flat/$name.zip"
    overlays+=(-R "$flat/$name.zip")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# The app's own resources come last, so they override the libraries'.
rm -f "$flat/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$rdir" && mkdir -p "$rdir"
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  "${overlays[@]}" -R "$flat/app.zip" --auto-add-overlay "${assets[@]}" \
  --extra-packages "$extra" --java "$rdir" -o "$target/resources.ap_"

cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galvonex.custservice
EOF
# The app writes its own Manifest class.
rm -f "$rdir/com/galvonex/custservice/Manifest.java"
