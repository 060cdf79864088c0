#!/usr/bin/env bash
# Run by Maven in app/ before compiling: copies ../src/main/java to target/app-src, less the files named in
# left-out.txt; has aapt build the resources (target/resources.ap_) and the R classes of the app and of the
# libraries that read their own R at run time; writes Robolectric's test_config.properties.
set -euo pipefail
framework=$1
libs=../libs/target
rm -rf target/app-src target/generated-sources/r
mkdir -p target/app-src target/generated-sources/r target/test-classes/com/android/tools
sed -e 's/#.*//' -e '/^[[:space:]]*$/d' left-out.txt | awk '{print $1}' > target/left-out.names
(cd ../src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||') \
  | grep -v -x -F -f <(sed 's|^|br/com/calvizo/app/|' target/left-out.names) > target/app-src.list || true
(cd ../src/main/java && tar cf - -T ../../../app/target/app-src.list) | (cd target/app-src && tar xf -)
# The tests too, less those of left-out files.
rm -rf target/test-src && mkdir -p target/test-src
(cd ../src/test/kotlin && find . -type f -name '*.kt' | sed 's|^\./||') \
  | grep -v -F -f <(sed 's|^|/|' target/left-out.names) > target/test-src.list || true
(cd ../src/test/kotlin && tar cf - -T ../../../app/target/test-src.list) | (cd target/test-src && tar xf -)
# Stand-ins for outside code that the app runs with (stubs/app); the backend stand-in (stubs/backend) is test code.
[ -d ../stubs/app ] && cp -r ../stubs/app/. target/app-src/
# Libraries whose code reads its own R: their res/ goes in, their package gets an R class.
needs="activity browser core core-viewtree customview-poolingcontainer foundation-android lifecycle-runtime-android
  lifecycle-viewmodel-android material3-android savedstate-android startup-runtime ui-android ui-graphics-android"
rm -rf target/aapt && mkdir -p target/aapt/lib-res && cp -r ../src/main/res target/aapt/res
res_args=() packages=()
for name in $needs; do
  if [ -d "$libs/res/$name" ]; then
    # aapt2's <id name=.../> is aapt's <item type="id" .../>, API 31's lStar is dropped; only the default and Portuguese values are kept.
    mkdir -p "target/aapt/lib-res/$name"
    (cd "$libs/res/$name" && find . -maxdepth 1 -mindepth 1 -type d -regextype egrep -regex '\./(values|values-pt.*|values-v2[0-9]|color|layout.*|drawable.*|xml)' \
      -exec cp -r {} "$OLDPWD/target/aapt/lib-res/$name/" \;)
    find "target/aapt/lib-res/$name" -name '*.xml' -exec sed -i -E -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "target/aapt/lib-res/$name")
  fi
  packages+=("$(awk -v n="$name" '$1 == n {print $2}' "$libs/packages.txt")")
done
# Debian's aapt knows the attributes of API 29: the lines that set newer ones are left out of its copy.
newer='android:(dataExtractionRules|canTakeScreenshot|foregroundServiceType="[a-z|]*(camera|microphone|specialUse))'
grep -v -E "$newer" ../src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
for f in target/aapt/res/xml/*.xml; do grep -v -E "$newer" "$f" > "$f.tmp" && mv "$f.tmp" "$f"; done
aapt package -f --auto-add-overlay --no-version-vectors \
  -M target/aapt/AndroidManifest.xml -S target/aapt/res "${res_args[@]}" -A ../src/main/assets \
  -I "$framework" -m -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/../src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/target/resources.ap_
android_custom_package=br.com.calvizo.app
PROPS
