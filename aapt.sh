#!/bin/sh
# Unpacks the AARs that Maven copied into $1 (their classes into $2/classes, their res beside
# them), then links the app's resources with Debian's aapt into $2/resources.ap_ and writes the
# AARs' R classes into $2/generated-sources/r. $3 is the framework-res.apk to link against.
set -e
aars=$1
target=$2
framework=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
res=""
packages=""
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    # Some AARs hold no res or no classes: unzip then answers 11, and that is fine.
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || [ $? -eq 11 ]
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# These API 31 attributes are unknown to this aapt's framework.
rm -rf "$aars/core-splashscreen/res/values-v31"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --extra-packages "${packages#:}"
# The app's own R.java is src/main/java/com/solrinex/georgia/R.java.
rm -f "$target/generated-sources/r/com/solrinex/georgia/R.java"
