#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars/<scope>/. Unpacks their
# classes onto the class path (Maven puts no AAR there), mends what aapt 1 can't read in their
# resources, then packages the app's, Capacitor's and their resources and assets with Debian's aapt.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    out=target/classes
    [[ $aar == target/aars/test/* ]] && out=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d "$dir/res" ] && [[ $out == target/classes ]] || continue
    # aapt 2's <id/> shorthand, an API 31 attribute and API 31 splash attributes are unknown to aapt 1.
    [ -f "$dir/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/"android:lStar"/"android_lStar" format="float"/' "$dir/res/values/values.xml"
    rm -rf "$dir/res/values-v31"
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
    --extra-packages $packages -J target/generated-sources/r -F target/resources.ap_
# The committed R.java stays the app's R; public.xml keeps aapt's ids equal to it.
rm target/generated-sources/r/com/fenvatec/app/R.java
