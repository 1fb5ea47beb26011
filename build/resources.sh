#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: their classes go to target/classes, their
# resources are linked with the app's by Debian's aapt, which writes R for every package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; U=$T/aar; G=$T/generated-sources/r
rm -rf "$U" "$G"; mkdir -p "$U" "$G" $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res); pkgs=com.app.lgtregistration:com.lgt.updater:com.lib.logger
for aar in $(find $T/aars -name '*.aar' | sort); do
	d=$U/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*'; fi
	done
	if [ -d "$d/res" ]; then
		# aapt v1 does not read the aapt2 shorthand <id name="x"/>
		find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
		res+=(-S "$d/res")
	fi
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	if [ -n "$p" ]; then pkgs=$pkgs:$p; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
	-J "$G" -F $T/app.ap_ --extra-packages "$pkgs"
echo "android_resource_apk=$(pwd)/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
