#!/bin/sh
# The Android build steps Maven has no plugin for, run by the pom before compiling: the AARs'
# classes go on the class path, Debian's aapt packs the resources and writes the libraries' R
# classes (the app keeps its hand-written R), the assets get Leaflet, Robolectric is told where all
# of it lies, and the survey server stand-in gets its key and the app's JVM a trust store for it.
set -e
t=$PWD/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res="" packages=""
for aar in $(tr ':' ' ' < "$t/aars-test.txt"); do
  dir="$t/aar/$(basename "$aar" .aar)"; unzip -q -o "$aar" -d "$dir"
  # Test-only AARs (Robolectric's androidx.test) go to the test classes.
  if grep -q "$aar" "$t/aars.txt"; then out="$t/classes"; else out="$t/test-classes"; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] || continue
  # aapt reads ids written as <item type="id">, not the <id> tag of newer AARs, and API 29's
  # framework-res lacks the API 31 attribute android:lStar.
  [ -d "$dir/res" ] && res="$res -S $dir/res" && sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
    -e '/android:lStar/d' "$dir"/res/values/*.xml
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
cp src/main/assets/* "$t/leaflet/META-INF/resources/webjars/leaflet/"*/dist/leaflet.* "$t/assets/"
# Debian's framework-res is API 29, which lacks dataExtractionRules (API 31): aapt packs the manifest
# without it, Robolectric reads it whole.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res $res -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -m -J "$t/generated-sources/r" -F "$t/valvovel.ap_"
rm "$t/generated-sources/r/at/valvovel/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/valvovel.ap_
END
if [ ! -f "$t/stub-trust.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -keystore "$t/stub-server.p12" -storepass valvovel -noprompt
  keytool -exportcert -alias localhost -keystore "$t/stub-server.p12" -storepass valvovel -file "$t/stub-server.cer"
  keytool -importcert -alias localhost -file "$t/stub-server.cer" -keystore "$t/stub-trust.p12" -storepass valvovel -noprompt
fi
