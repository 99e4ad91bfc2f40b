#!/usr/bin/env bash
# Android part of the Maven build, run in generate-sources (pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, compiles the
# resources with Debian's aapt into R and target/resources.ap_, and writes the files that let
# Robolectric find the app and its android-all jar ($1, version $2) without Gradle.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$aar")
  # Robolectric's own AARs (androidx.test) belong to the tests only.
  classes="$target/classes"
  case "$name" in androidx.test*) classes="$target/test-classes" ;; esac
  for jarfile in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jarfile" ] && (cd "$classes" && jar xf "$OLDPWD/$jarfile")
  done
  rm -rf "$classes/META-INF"
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# com.elsario.Manifest is part of the sources; aapt's copy of it would clash.
find "$target/generated-sources/r" -name Manifest.java -delete

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.elsario
EOF
printf 'org.robolectric\\:android-all\\:%s=%s\n' "$2" "$1" > "$target/test-classes/robolectric-deps.properties"
