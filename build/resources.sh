#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes) and makes R (the app's and each library's) and target/resources.ap_ with aapt.
set -euo pipefail
t=target
gen=$t/generated-sources/r
mkdir -p "$gen" "$t/classes" "$t/libs" "$t/assets"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d=$t/libs/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        # material 1.3.0's time picker layouts do not pass aapt 1; the app uses no time picker
        rm -f "$d"/res/layout*/material_clock* "$d"/res/layout*/material_timepicker* \
              "$d"/res/layout*/material_textinput_timepicker* "$d"/res/layout*/material_radial_view_group* \
              "$d"/res/layout*/material_clockface_view*
    fi
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    fi
    if [ -s "$d/R.txt" ] || { [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; }; then
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
