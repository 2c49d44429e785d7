#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each library AAR's classes on the class path
# (target/classes), links the app's and the AARs' resources with aapt into target/app.ap_, and
# writes the R classes to target/gen. The app's generated R lands outside the package path so that
# the compiler's exclusion of the given src/main/java/com/talvoza/ibeacon/R.java does not hit it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/gen" "$T/gen-raw" "$T/aar"
mkdir -p "$T/classes" "$T/gen/app" "$T/gen-raw" "$T/aar"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads ids only in the older <item type="id"> form.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$T/gen-raw" --auto-add-overlay --extra-packages "$extra" "${res[@]}" \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -F "$T/app.ap_"
mv "$T/gen-raw/com/talvoza/ibeacon/R.java" "$T/gen/app/R.java"
cp -r "$T/gen-raw/." "$T/gen/"
