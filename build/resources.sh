#!/bin/bash
# Does what the Android build does before javac: puts each AAR's classes on the class path
# (target/classes), has aapt make R for the app and every library package and the resource APK,
# and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=()
PACKAGES=()
for aar in $(find $T/aars -name '*.aar' | sort); do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
	# test libraries (androidx.test) go on the test class path only
	out=$T/classes
	case "$aar" in $T/aars/androidx/test/*) out=$T/test-classes ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $out
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		RES+=(-S "$dir/res")
		PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
	fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
	-I $FRAMEWORK --extra-packages "$EXTRA" \
	-J $T/generated-sources/r -F $T/resources.ap_
# the app keeps its own com.zenlatia.Manifest
rm -f $T/generated-sources/r/com/zenlatia/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenlatia
PROPS
