#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks every AAR that Maven copied to target/aar,
# puts its classes on the class path (target/classes), links the app's resources with theirs using
# Debian's aapt (v1), keeping the ids of the committed com/veltaro/secureaccess/R.java, and tells
# Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ "$pkg" = androidx.fragment ] || packages+=("$pkg")
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither <id name=.../>, a format on android: attrs, nor "@id/" for new ids.
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
  fi
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done

# The committed R.java's ids, pinned through public.xml (a style's "_" is "." in its name); aapt v1
# checks them before it reads the layouts, so the view ids are declared here too.
cp -r src/main/res "$T/res"
{
  echo '<resources>'
  awk '/static final class/ { type = $5 }
       /public static int/ { name = $4; id = $6; sub(";", "", id)
         if (type == "style") gsub("_", ".", name)
         if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
         printf "    <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, name, id }' \
    src/main/java/com/veltaro/secureaccess/R.java
  echo '</resources>'
} > "$T/res/values/public.xml"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$T/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R classes stand.
rm -f "$T/generated-sources/r/com/veltaro/secureaccess/R.java" "$T/generated-sources/r/androidx/fragment/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.veltaro.secureaccess
PROPS
