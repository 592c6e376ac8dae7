#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on
# the class path (target/classes, target/test-classes), makes R with Debian's aapt and hands the
# resources to Robolectric's binary resources mode.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res -S stubs/res)
packages="com.soha.sdk:butterknife"
for scope in aar aar-test; do
    classes="$T/classes"
    [ "$scope" = aar-test ] && classes="$T/test-classes"
    for aar in "$T/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # Robolectric's AARs (test scope) that the app doesn't already bring
        [ "$scope" = aar-test ] && [ -e "$T/aar/$(basename "$aar")" ] && continue
        dir="$T/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ "$scope" = aar ] || continue
        case ":$packages:" in *":$pkg:"*) ;; *) packages="$packages:$pkg" ;; esac
        if [ -d "$dir/res" ]; then
            # old aapt takes <item type="id" name="x"/>, not <id name="x"/>
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$dir/res")
        fi
    done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=vn.shgame.sg220
EOF
