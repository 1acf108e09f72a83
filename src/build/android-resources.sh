#!/usr/bin/env bash
set -euo pipefail
base=$1
build=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: run src/build/setup.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: run src/build/setup.sh" >&2; exit 1; }

gen=$build/generated-sources/r
rm -rf "$gen" "$build/aar-res"
mkdir -p "$build/classes" "$build/test-classes" "$gen" "$build/aar-res"

for a in "$build"/aars/main/*.aar "$build"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

unpack_classes() { # $1 aar dir, $2 destination
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
  done
}

res_args=()
pkgs=()
for d in "$build"/aars/main/*/; do
  d=${d%/}; name=$(basename "$d")
  unpack_classes "$d" "$build/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$build/aar-res/$name"
    res_args+=(-S "$build/aar-res/$name")
  fi
done
for d in "$build"/aars/test/*/; do
  d=${d%/}; name=$(basename "$d")
  [ -d "$build/aars/main/$name" ] || unpack_classes "$d" "$build/test-classes"
done

grep -rl 'android:lStar' "$build/aar-res" | while read -r f; do
  echo "filtering android:lStar from $f"
  sed -i '/<attr name="android:lStar"\/>/d' "$f"
done
grep -rlE '<id name="[^"]*"\s*/>' "$build/aar-res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.renrevia.cloudsynergy' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" \
  -J "$gen" --extra-packages "$extra" \
  -F "$build/resources.ap_"

find "$gen" -name R.java -print0 | xargs -0 sed -i -E \
  's/^(\s*public static (final )?int ColorStateListItem_)lStar(\s*=\s*[0-9]+;)/&\n\1android_lStar\3/'

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.renrevia.cloudsynergy
PROPS
