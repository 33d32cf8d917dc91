#!/bin/bash
# Run by exec-maven-plugin (generate-sources) from the project folder; $1 is Maven's test class path.
# Unpacks the aars copied to target/aar, links all resources with Debian's aapt (v1), writes the libraries' R
# classes, the kotlinc class path files and Robolectric's test_config.properties, and builds the signed stub
# release APK for the updater tests.
set -euo pipefail
A=target/aar FW=/usr/share/android-framework-res/framework-res.apk
for f in $A/*/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
  if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' -e 's|<attr name="android:lStar" */>|<attr format="float" name="android_lStar"/>|' {} +; fi
done

S=() P=()
for d in $A/*/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FW \
  -F target/resources.ap_ -J target/generated-sources/r --output-text-symbols $A \
  --custom-package "${P[0]}" --extra-packages "$(IFS=:; echo "${P[*]:1}")"

jars() { ls $PWD/$A/$1/*/classes.jar $PWD/$A/$1/*/libs/*.jar 2>/dev/null; }
echo "-classpath $1:$(jars main | paste -sd:)" > $A/main.args
echo "-classpath $1:$( (jars main; jars test) | paste -sd:)" > $A/test.args
# Surefire gets the aar jars through one jar whose manifest lists them.
(echo "Manifest-Version: 1.0"; echo "Class-Path: $( (jars main; jars test) | paste -sd' ')" | fold -w 70 | sed '2,$s/^/ /') > $A/MANIFEST.MF
jar cfm $A/classpath.jar $A/MANIFEST.MF

T=target/test-classes/com/android/tools
mkdir -p $T && cat > $T/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.selvero.manfen.teacher
END

R=target/stub-release
mkdir -p $R
[ -f $R/test-key.p12 ] || keytool -genkeypair -keystore $R/test-key.p12 -storetype PKCS12 -storepass testpass \
  -alias test -keyalg RSA -keysize 2048 -validity 10000 -dname CN=test 2>/dev/null
aapt package -f -M stubs/release/AndroidManifest.xml -I $FW -F $R/unsigned.apk
apksigner sign --v1-signing-enabled true --v4-signing-enabled false --ks $R/test-key.p12 --ks-pass pass:testpass --ks-key-alias test --out $R/teacher-1.0.12.apk $R/unsigned.apk
