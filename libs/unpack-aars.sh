#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy put in aars/ (run in libs/target):
# classes.jar -> jars/NAME.jar, res/ -> res/NAME, and "NAME PACKAGE" lines in packages.txt.
set -euo pipefail
rm -rf jars res x packages.txt
mkdir -p jars res x
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "x/$name"
  if [ -f "x/$name/classes.jar" ]; then
    cp "x/$name/classes.jar" "jars/$name.jar"
  else
    (cd "x/$name" && zip -q "../../jars/$name.jar" AndroidManifest.xml)
  fi
  [ -d "x/$name/res" ] && mv "x/$name/res" "res/$name"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$name/AndroidManifest.xml" | head -n 1)
  echo "$name $package" >> packages.txt
done
rm -rf x
