#!/usr/bin/env bash
# 1) explodes each copied AAR (X.aar -> X/) in the main and test AAR folders;
# 2) links the app's res together with every main AAR's res using Debian's aapt (v1),
#    writing R.java for the app package and for each library package, plus the resource apk
#    that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
# usage: aapt-link.sh MANIFEST APP_RES AAR_DIR TEST_AAR_DIR R_JAVA_DIR OUT_APK FRAMEWORK_APK [ASSETS_DIR] [STUB_RES]
#    STUB_RES: resources of the stand-in embed library (stubs/res), linked with R class com.valdetra.embed.R
set -euo pipefail
manifest=$1 app_res=$2 aar_dir=$3 test_aar_dir=$4 r_dir=$5 out_apk=$6 framework=$7 assets=${8:-} stub_res=${9:-}
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "need Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }
explode() { # explode every *.aar in $1 into a folder of the same name (skips up-to-date ones)
  local f d
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && if command -v unzip >/dev/null; then unzip -q -o "$f"; else jar xf "$f"; fi)
      # aapt v1 does not know aapt2's <id name=".."/> shorthand in values files
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
    fi
  done
}
explode "$aar_dir"; explode "$test_aar_dir"
args=(package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" -I "$framework" -J "$r_dir" -F "$out_apk" -S "$app_res")
pkgs=()
if [ -n "$stub_res" ] && [ -d "$stub_res" ]; then args+=(-S "$stub_res"); pkgs+=(com.valdetra.embed); fi
for d in $(find "$aar_dir" -mindepth 1 -maxdepth 1 -type d | sort); do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  # a library needs its own R class when it declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$p" ]; then pkgs+=("$p"); fi
  fi
done
if [ ${#pkgs[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
if [ -n "$assets" ] && [ -d "$assets" ]; then args+=(-A "$assets"); fi
mkdir -p "$r_dir" "$(dirname "$out_apk")"
echo "aapt ${args[*]}" > "$(dirname "$out_apk")/aapt-command.txt"
aapt "${args[@]}"
