#!/usr/bin/env bash
# Desempacota os AARs (target/aar) em target/classes e gera R e target/resources.ap_ com o aapt.
set -e
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aar-x
RES_ARGS=()
PKGS=()
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    # o aapt antigo nao aceita <id name="x"/> dentro de <resources>, nem android:lStar (API 31),
    # que o framework-res.apk do Debian nao tem
    [ -d "$dir/res/values" ] && sed -i -E -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e '/name="android:lStar"/d' "$dir"/res/values/*.xml
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -f src/main/AndroidManifest.xml ] || exit 0
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --custom-package evnedor.android -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${RES_ARGS[@]}" ${EXTRA:+--extra-packages "$EXTRA"} \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
