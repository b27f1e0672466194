#!/bin/bash
# Desempaqueta los AAR que trae Maven (clases y recursos) y enlaza los recursos con aapt:
# target/resources.ap_ para Robolectric y las clases R en target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
recursos=(-S src/main/res -S $capacitor/res)
paquetes=com.getcapacitor.android
clases() {
  [ -f "$1/classes.jar" ] && unzip -q -o "$1/classes.jar" -d "$2" -x 'META-INF/*'
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; done
  return 0
}
# Los AAR que solo usan las pruebas (androidx.test) van a las clases de prueba.
for aar in $t/aar-prueba/*.aar; do
  [ -f $t/aar/$(basename "$aar") ] && continue
  dir=$t/aar-prueba/$(basename "$aar" .aar)
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"; clases "$dir" $t/test-classes
done
for aar in $t/aar/*.aar; do
  nombre=$(basename "$aar" .aar)
  dir=$t/aar/$nombre
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  clases "$dir" $t/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt solo lee los ids como <item type="id" .../>.
    { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    recursos+=(-S "$dir/res")
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${recursos[@]}" \
  -A $capacitor/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$paquetes" -F $t/resources.ap_ -J $t/generated-sources/r
