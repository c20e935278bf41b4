#!/usr/bin/env bash
# Links the app's resources with the AARs' resources through Debian's aapt, for the Maven build.
# - unpacks every AAR that maven-dependency-plugin copied to target/aars, and puts its classes on
#   the class path (target/classes);
# - pins the ids of the checked-in R.java with a public.xml made from it, so the packaged table
#   holds exactly R.java's values;
# - writes the library packages' R classes to target/generated-sources/aapt (the app's own R is
#   the checked-in R.java) and the resource table to target/resources.ap_;
# - writes the test_config.properties through which Robolectric finds the manifest and the table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/com/example/myapplication/R.java

rm -rf "$T/aar" "$T/public-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/public-res/values" "$T/generated-sources/aapt" \
    "$T/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# public.xml from R.java: "public static final class TYPE" opens a type, "public static int NAME =
# VALUE;" is one entry. Style names are dotted in resources, and ids are declared as items too.
awk '
    /public static final class [a-z]+ \{/ { type = $5; next }
    /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
        name = $4; value = $6; sub(/;/, "", value)
        if (type == "style") gsub(/_/, ".", name)
        printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, value
        if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
    }
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
    END { print "</resources>" }
' "$R_JAVA" > "$T/public-res/values/public.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -S "$T/public-res" -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" \
    -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/com/example/myapplication/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.myapplication
PROPS
