#!/usr/bin/env bash
# Unpacks the AARs, stages and rewrites res/ for Debian's aapt 1, brings KaTeX (npm) into the assets, runs aapt,
# writes R.java for the app and each library, and Robolectric's test_config.properties.
# Usage: android-prepare.sh BASEDIR BUILDDIR APP_PACKAGE [EXCLUDED_SOURCES]
set -euo pipefail
base=$1; build=$2; pkg=$3; excluded=${4:-}
here=$(cd "$(dirname "$0")" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
katex_version=0.16.9
if ! command -v aapt >/dev/null || [ ! -f $fw ] || ! command -v unzip >/dev/null; then
    if [ "$(id -u)" = 0 ]; then apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
    else echo "missing: run apt-get update && apt-get install -y aapt android-framework-res unzip" >&2; exit 1; fi
fi
# the sources kotlinc compiles: src/main/java as links, less the files the pom leaves out for now
rm -rf "$build/src-main"; cp -rs "$base/src/main/java" "$build/src-main"
for f in $excluded; do rm -rf "$build/src-main/${pkg//.//}/"$f; done
out=$build/aapt; apk=$out/resources.ap_
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
if [ -f "$apk" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" "$here" -newer "$apk" -print -quit)" ]; then
    echo "android-prepare: up to date"; exit 0
fi
rm -rf "$out" "$build/generated-sources/aapt"; mkdir -p "$out/res-libs" "$out/r-aapt" "$out/assets/katex" "$build/generated-sources/aapt"

# AARs: unzip each next to itself, fold libs/*.jar into classes.jar
libs=()
while IFS= read -r aar; do
    d=${aar%.aar}
    if [ ! -f "$d/classes.jar" ]; then
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] || (cd "$d" && mkdir -p empty && jar cf classes.jar -C empty .)
        if ls "$d"/libs/*.jar >/dev/null 2>&1; then
            for j in "$d"/libs/*.jar; do (mkdir -p "$d/x" && cd "$d/x" && unzip -q -o "$j" && jar uf ../classes.jar .); done
        fi
    fi
    libs+=("$d")
done < <(find "$build/aar" -name '*.aar' | sort)

# stage res: the app first, then each library with resources
cp -r "$base/src/main/res" "$out/res-app"
i=0; resdirs=(-S "$out/res-app"); symdirs=()
for d in "${libs[@]}"; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        i=$((i+1)); cp -r "$d/res" "$out/res-libs/$i"; resdirs+=(-S "$out/res-libs/$i")
    fi
    if [ -s "$d/R.txt" ]; then symdirs+=("$d"); fi
done
for r in "$out/res-app" "$out"/res-libs/*; do
    for n in "$r"/navigation*; do [ -d "$n" ] || continue; m=$r/xml${n#$r/navigation}; mkdir -p "$m"; mv "$n"/* "$m"/; rmdir "$n"; done
done
{ grep -rl '@navigation/' "$out" --include='*.xml' || true; } | xargs -r sed -i 's|@navigation/|@xml/|g'
aapt dump resources $fw | sed -nE 's/^ +spec resource 0x[0-9a-f]+ android:([a-z]+\/[^:]+): flags=0x4.*/\1/p' > "$out/public.txt"
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
mkdir -p "$out/res-app/values"
find "$out/res-app" "$out/res-libs" -name '*.xml' -print0 | xargs -0 perl "$here/aapt1-compat.pl" "$out/public.txt" "$out/res-app/values/zz_compat_attrs.xml" "$out/AndroidManifest.xml"

# KaTeX from the npm registry into assets/katex
kdir=$build/katex
if [ ! -f "$kdir/package/dist/katex.min.js" ]; then
    mkdir -p "$kdir" && (cd "$kdir" && npm pack -q "katex@$katex_version" >/dev/null && tar xzf katex-*.tgz)
fi
cp "$kdir/package/dist/katex.min.js" "$kdir/package/dist/katex.min.css" "$kdir/package/dist/contrib/auto-render.min.js" "$out/assets/katex/"
cp -r "$kdir/package/dist/fonts" "$out/assets/katex/"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" -I $fw "${resdirs[@]}" \
    -A "$out/assets" -J "$out/r-aapt" --output-text-symbols "$out" -F "$apk" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log" >&2; exit 1; }

# R.txt: navigation graphs stand as xml; compat attrs get their android names back
rtxt=$out/R.txt
for g in "$out"/res-app/xml/*.xml; do
    [ -f "$g" ] || continue; n=$(basename "$g" .xml)
    grep -q "^<navigation" <(sed -n '1,3{s/^<?xml[^>]*>//;p}' "$g" | tr -d '\n' | sed 's/^[[:space:]]*//') &&
        awk -v n="$n" '$2=="xml" && $3==n {print "int navigation " n " " $4}' "$rtxt" >> "$rtxt"
done
sed -i 's/_compat_android_/_android_/g' "$rtxt"
awk -v pkg="$pkg" -v gen="$build/generated-sources/aapt" -f "$here/r-java.awk" "$rtxt"
for d in "${symdirs[@]}"; do
    lp=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$lp" ] && [ "$lp" != "$pkg" ] && awk -v pkg="$lp" -v gen="$build/generated-sources/aapt" -f "$here/r-java.awk" "$rtxt" "$d/R.txt"
done
echo "android-prepare: $i library res dirs, $(find "$build/generated-sources/aapt" -name R.java | wc -l) R classes"
