#!/bin/bash
# Run by Maven at generate-sources: unpacks the aar dependencies onto the class paths
# (androidx.test's onto the test one), puts jquery.min.js into the assets and links
# the resources with aapt into R classes and target/resources.ap_.
set -e
t=target
rm -rf $t/aars $t/gen
mkdir -p $t/aars $t/gen $t/classes $t/test-classes $t/assets
res=() pkgs=()
for a in $t/aar/*.aar; do
    d=$t/aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    case $a in */androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if ls "$d"/res/* >/dev/null 2>&1; then
        res+=(-S "$d/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
cp $t/jquery/META-INF/resources/webjars/jquery/*/jquery.min.js $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
