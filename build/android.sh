#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the .aar libraries, puts their classes
# on the class path (target/classes), makes R for the app and each library with Debian's aapt,
# makes the backend stand-in's HTTPS key and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
aar_dir="$target/aar"
mkdir -p "$aar_dir" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$aar_dir/$name"
  if [ ! -d "$out" ]; then
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? = 11 ]; }
    done
  fi
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
[ -f "$target/stub-server.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 -storepass changeit -keypass changeit \
  -keystore "$target/stub-server.p12" >/dev/null 2>&1
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$target/resources.ap_"
  echo "android_custom_package=gr.peldero.passenger"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
