#!/usr/bin/env bash
# Runs in generate-sources: copies the sources that are in the build (all of src/main/java and
# stubs/src less the paths in build/excluded-sources.txt) to target/app-src, unpacks the AARs that
# dependency:copy-dependencies put in target/aars, and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/app-src $t/aar $t/generated-sources/r
mkdir -p $t/app-src $t/aar $t/generated-sources/r $t/classes

# Sources: every file of src/main/java and stubs/src that the exclusion list does not name.
{ grep -v '^\s*#' build/excluded-sources.txt || true; } | awk 'NF {print $1}' | sort -u > $t/excluded.txt
for root in src/main/java stubs/src; do
  [ -d $root ] || continue
  (cd $root && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed "s|^\./|$root/|") \
    | sort | comm -23 - $t/excluded.txt | sed "s|^$root/||" > $t/included.txt
  tar -C $root -cf - -T $t/included.txt | tar -C $t/app-src -xf -
done

# AARs: classes into target/classes, resources for aapt.
res_args=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x "META-INF/*" 2>/dev/null || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name="x"/> nor format= on android: attrs, as aapt2 writes them.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  -A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
