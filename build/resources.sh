#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs, puts their classes on the class path, packages
# the app's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_ with R for the app and
# for each library package, tells Robolectric where they are, and makes the servers' stand-in's key store.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}/
    [ -d "$d" ] || unzip -q "$aar" -d "$d"
    for jar in "${d}classes.jar" "$d"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qn "$jar" -d $t/classes; fi
    done
    [ -d "${d}res" ] || continue
    # aapt v1 rejects three things in these AARs: <id/> in values, format= on android: attrs, @id before @+id
    find "${d}res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "${d}res" -not -path '*/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "${d}res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is part of the app's sources, with its own ids
    if [ -s "${d}R.txt" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ \
    --custom-package de.alderix.apps.rebuild --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
if [ ! -f $t/stubs.p12 ]; then
    names=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
    keytool -genkeypair -keystore $t/stubs.p12 -storetype PKCS12 -storepass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$names" >/dev/null 2>&1
fi
