#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml); all paths come from Maven.
#   android-res.sh <build dir> <AndroidManifest.xml> <app res dir> [app assets dir]
# 1. unpacks every AAR listed in <build dir>/aar/{main,test}.list (written by dependency:build-classpath),
# 2. extracts main AARs' classes.jar (+ libs/*.jar) into target/classes, test AARs' into target/test-classes,
# 3. runs Debian's aapt over the app res + every AAR res, writing R.java for the app package and for
#    every AAR package into target/generated-sources/aapt and the resource APK for Robolectric.
set -euo pipefail
out=$1 manifest=$2 appres=$3 assets=${4:-}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
jar=${JAR:-jar}  # pom.xml passes the jar tool of the JDK that runs Maven
command -v aapt >/dev/null && [ -f "$fw" ] ||
  { echo "need Debian's aapt + framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

res_args=() asset_args=() pkgs=(com.p.library)  # the author's library reads its R from the app's res
unpack() { # <list file> <dir for classes> <main|test>
  local list=$1 classes=$2 kind=$3 aar d pkg j n=0
  mkdir -p "$classes"
  [ -s "$list" ] || return 0
  IFS=: read -r -a aars < "$list" || true  # the file has no trailing newline
  for aar in "${aars[@]}"; do
    n=$((n + 1)) d=$out/aar/$kind/$n-$(basename "$aar" .aar)  # numbered: two AARs may share a file name
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && "$jar" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$classes" && "$jar" xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
    if [ "$kind" = main ]; then
      if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
      if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then asset_args+=(-A "$d/assets"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
    fi
  done
}
unpack "$out/aar/main.list" "$out/classes" main
unpack "$out/aar/test.list" "$out/test-classes" test

mkdir -p "$out/tmp"  # java.io.tmpdir of the test JVM (surefire argLine)
gen=$out/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" "$out/aapt"
if [ -n "$assets" ] && [ -d "$assets" ]; then asset_args=(-A "$assets" "${asset_args[@]}"); fi
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
# -S order = precedence (leftmost wins): the app's res first, then the AARs in Maven's class path order.
# --no-version-vectors: leave vector drawables in drawable/ as AppCompat expects (what Gradle does).
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$fw" -S "$appres" "${res_args[@]}" "${asset_args[@]}" "${extra[@]}" \
  -J "$gen" -F "$out/aapt/resources.ap_"
echo "aapt: $((${#res_args[@]} / 2)) AAR res dirs, R for ${#pkgs[@]} extra packages -> $out/aapt/resources.ap_"
