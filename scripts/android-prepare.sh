#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) onto the class
# path, links all resources with Debian's aapt (R classes + the resource APK Robolectric reads),
# and stages the sources that are in the build (src/main/java less the pom's library.sources and
# pending.sources, plus stubs/*/src) with the R classes in target/build-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes"

res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt v1 does not take these newer forms.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Sources in the build.
rm -rf "$T/build-src" && cp -r src/main/java "$T/build-src"
for f in ${1:-}; do rm -f "$T/build-src/$f"; done
# Stand-ins for libraries that no registry serves (stubs/<library>/src), compiled with the app.
for d in stubs/*/src; do [ -d "$d" ] && cp -r "$d"/. "$T/build-src/"; done

extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$T/build-src" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" --extra-packages "$extra" -F "$T/resources.ap_"

