#!/bin/sh
# Run by Maven in generate-sources: installs @capacitor/android, puts the AARs' classes in
# target/classes, compiles all resources with Debian's aapt into target/gen (R) and
# target/resources.ap_ (read by Robolectric), and makes the web server stand-in's certificate.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
CAP=node_modules/@capacitor/android/capacitor/src/main
RES="-S src/main/res -S $CAP/res"
PACKAGES=com.getcapacitor.android
mkdir -p target/classes target/gen
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id /<item type="id" /g' {} +
    RES="$RES -S $dir/res"
    if unzip -p "$dir/classes.jar" | grep -qa "$(echo "$package" | tr . /)/R\\$"; then PACKAGES="$PACKAGES:$package"; fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $RES -A $CAP/assets -J target/gen -F target/resources.ap_ --extra-packages "$PACKAGES"
[ -f target/studio-web.p12 ] || keytool -genkeypair -keystore target/studio-web.p12 -storepass changeit -alias studio-web \
  -keyalg RSA -dname CN=studio-web.example -ext SAN=dns:studio-web.example -validity 3650
