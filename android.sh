#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs listed by dependency:build-classpath onto the
# class paths, lets aapt write R and the resource package, and tells Robolectric where they are.
set -e
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
IFS=: read -r -a MAIN < $T/aars-main.txt || true
IFS=: read -r -a ALL < $T/aars-test.txt || true
RES=(-S src/main/res)
PACKAGES=
n=0
for aar in "${ALL[@]}"; do
    n=$((n + 1))
    dir=$T/aar/$n
    out=$T/test-classes
    [[ " ${MAIN[*]} " == *" $aar "* ]] && out=$T/classes
    unzip -qo "$aar" -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ -d $dir/res ] && RES+=(-S $dir/res)
    if [ -s $dir/R.txt ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
        [[ ":$PACKAGES:" == *":$package:"* ]] || PACKAGES=${PACKAGES:+$PACKAGES:}$package
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" --extra-packages "$PACKAGES" \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.quaviren.idcheck
EOF
