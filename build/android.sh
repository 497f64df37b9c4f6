#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes beside
# the app's (target/classes) and the tests' (target/test-classes), then makes R and
# target/resources.ap_ from the app's res and every AAR's res with Debian's aapt.
set -euo pipefail
base=$1
t=$base/target
unpack() {
	for aar in "$t/aar/$1"/*.aar; do
		d=${aar%.aar}
		rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
		if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
	done
}
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
unpack main "$t/classes"
unpack test "$t/test-classes"
res=() pkgs=()
for d in "$t/aar/main"/*/; do
	if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
