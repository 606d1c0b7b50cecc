#!/usr/bin/env bash
# Run by Maven before compiling: AAR classes onto the class path, all resources into one apk, R classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf $out && mkdir -p $out target/classes/com/android/tools
for aar in target/aar/*.aar; do
    lib=$out/$(basename $aar .aar)
    unzip -qo $aar -d $lib
    for jar in $lib/classes.jar $lib/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d target/classes; done
    if [ -d $lib/res ]; then
        aapt2 compile --dir $lib/res -o $lib.zip && res+=" -R $lib.zip"
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $lib/AndroidManifest.xml)
    fi
done
aapt2 compile --dir $cap/res -o $out/cap.zip
aapt2 compile --dir src/main/res -o $out/app.zip
# The app's resources keep the ids of its R.java.
awk '/final class/ { type = $5 } /static int/ { name = $4; if (type == "style") gsub(/_/, ".", name)
    print "com.calnovio.hub:" type "/" name " = " substr($6, 1, 10) }' src/main/java/com/calnovio/hub/R.java > $out/ids
# android-all 14: aapt2 can't read 15, and Debian's framework-res.apk lacks android:attr/lStar.
aapt2 link -o $out/app.apk -I $1/org/robolectric/android-all/14-robolectric-10818077/*.jar --auto-add-overlay \
    --manifest src/main/AndroidManifest.xml --stable-ids $out/ids $res -R $out/cap.zip -R $out/app.zip -A src/main/assets \
    -A $cap/assets --java target/r --custom-package com.getcapacitor.android --extra-packages ${packages:1}
printf "android_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_resource_apk=$PWD/$out/app.apk\n" \
    > target/classes/com/android/tools/test_config.properties
