#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links app and AAR resources with Debian's aapt v1
# into target/resources.ap_, compiling the library R classes into target/classes.
# Run by Maven in generate-sources, after the AARs are copied to target/aars and target/test-aars.
set -euo pipefail
exec </dev/null
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$(find ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2 -name '*.jar' | head -1)
rm -rf "$T/aar" "$T/aar-res" "$T/generated-r" "$T/lstar"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-r" "$T/classes" "$T/test-classes" "$T/lstar/res/values"

unpack_classes() { # aar, destination
  local dir="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1; done
}

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$T/classes"
  dir="$T/aar/$name"
  [ -d "$dir/res" ] || continue
  out="$T/aar-res/$name"
  mkdir -p "$out"
  for folder in "$dir"/res/*; do
    # Folders for API 30 and above name framework resources that the API-29 framework lacks.
    if [[ $(basename "$folder") =~ -v([0-9]+)$ ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
    cp -r "$folder" "$out/"
  done
  # aapt v1 does not know <macro>: inline each macro's value where it is named, then drop them.
  macros=$(cat "$out"/values*/*.xml | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
  find "$out" -name '*.xml' -print0 | MACROS="$macros" xargs -0 perl -0pi -e '
    BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS}; }
    s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
    s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g;
    if ($ARGV =~ m{/values[^/]*/}) {
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<id name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
      s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
    } else {
      s/"\@id\//"\@+id\//g;
    }'
  res_args+=(-S "$out")
  if [ -s "$dir/R.txt" ]; then
    package=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
    [ "$package" = androidx.recyclerview ] || packages+=("$package")
  fi
done

# The test AARs that Robolectric brings (androidx.test monitor, idling resources).
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

# androidx.core declares android:lStar (API 31), which the API-29 framework lacks.
cat > "$T/lstar/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101064e"/>
</resources>
EOF
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar/lstar.apk" \
  2> >(grep -v 'entry count inconsistent\|beyond type entryCount' >&2)

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
  -F "$T/resources.ap_" -J "$T/generated-r" \
  --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"} \
  2> >(grep -v 'entry count inconsistent\|beyond type entryCount' >&2)

cp="$T/classes:$ANDROID_ALL"
javac -nowarn -d "$T/classes" -cp "$cp" $(find "$T/generated-r" -name '*.java')
