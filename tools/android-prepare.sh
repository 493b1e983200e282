#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the Android libraries' classes on the classpath, compiles the app's and
# the libraries' resources with Debian's aapt into R classes and a resource package for Robolectric, and writes
# BuildConfig. Arguments: project dir, app package, android-all jar, version name.
set -euo pipefail
base=$1 pkg=$2 android_all=$3 version=$4
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/android
gen=$target/generated-sources/aapt
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-test-resources/android"
exec 9>"$out/lock"
flock 9

stamp=$( (cat "$base/pom.xml" "$0"; find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" \
  -type f -printf '%P %s %T@\n' 2>/dev/null | sort; true) | md5sum | cut -d' ' -f1)
if [ -f "$out/stamp" ] && [ "$(cat "$out/stamp")" = "$stamp" ] && [ -f "$target/classes/${pkg//.//}/R.class" ]; then
  exit 0
fi
rm -rf "$out/aars" "$gen"
mkdir -p "$out/aars" "$gen"

# 1. Library classes: each AAR's classes.jar and libs/*.jar, unpacked into the main or test classes folder.
res_args=() packages=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt1 does not know the <id name="x"/> shorthand of newer libraries.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -E -i 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 2. Framework attributes newer than Debian's framework-res.apk (e.g. android:lStar), declared with their real ids
#    in a second "android" package, so that library resources that name them compile.
extra=$out/framework-extra
mkdir -p "$extra/res/values"
aapt dump resources "$framework" | sed -nE 's/.*resource 0x[0-9a-f]+ android:\^?attr(-private)?\/([A-Za-z0-9_]+).*/\2/p' | sort -u > "$extra/known"
javap -cp "$android_all" -constants 'android.R$attr' | sed -nE 's/.* int ([A-Za-z0-9_]+) = ([0-9]+);/\1 \2/p' |
  sort -k1,1 | join -v1 - "$extra/known" |
  awk 'BEGIN { print "<resources>" } { printf "  <attr name=\"%s\" format=\"reference|string|integer|boolean|color|float|dimension|fraction|enum|flags\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2 } END { print "</resources>" }' \
  > "$extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$out/framework-extra.apk" >/dev/null 2>&1 ||
  { echo "aapt failed on $extra" >&2; exit 1; }

# 3. App resources first, library resources as overlays; R for the app and every library package.
extra_packages=$(printf '%s\n' "${packages[@]}" | grep -v "^$pkg\$" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$out/framework-extra.apk" --min-sdk-version 24 --target-sdk-version 35 \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" --extra-packages "$extra_packages" \
  -J "$gen" -F "$out/resources.ap_" 2>&1 |
  grep -vE 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount|nothing matches overlay file|^$' || true
[ -f "$out/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

mkdir -p "$gen/${pkg//.//}"
cat > "$gen/${pkg//.//}/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "$pkg";
    public static final String VERSION_NAME = "$version";
}
EOF
find "$gen" -name '*.java' > "$out/sources.txt"
javac --release 17 -nowarn -d "$target/classes" "@$out/sources.txt"

mkdir -p "$target/generated-test-resources/android/com/android/tools"
cat > "$target/generated-test-resources/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
echo "$stamp" > "$out/stamp"
