#!/usr/bin/env bash
# Build step (generate-sources): unpacks each AAR, puts its classes on the class path (target/classes) and links
# every AAR's res/ with src/main/res by Debian's aapt into the R classes (one per package) and the resource apk,
# then writes Robolectric's test_config.properties. Arguments: the framework-res.apk to link against.
set -euo pipefail
framework=$1
base=$(pwd)
target=$base/target
aars=$target/aars
classes=$target/classes
rdir=$target/generated-sources/r
mkdir -p "$aars" "$classes" "$rdir" "$classes/com/android/tools"

for file in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*/; do
  aar=${aar%/}
  if [ ! -e "$aar/.classes-done" ]; then
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # This aapt rejects <id name="x"/> in values files, a format on a framework attr, and a layout's
    # @id/ reference to an id that a later view of the file declares.
    if [ -d "$aar/res" ]; then
      find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      find "$aar/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch "$aar/.classes-done"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$rdir" -F "$target/resources.ap_"

cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galvonex.custservice
EOF
# The app writes its own Manifest class.
rm -f "$rdir/com/galvonex/custservice/Manifest.java"
