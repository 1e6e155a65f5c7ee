#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin, see pom.xml).
#   main: unpack each .aar's jars into target/classes and package the manifest, resources and
#         assets with aapt into target/resources.apk, with R classes for the .aar packages.
#   test: unpack the test-only .aars into target/test-classes, point Robolectric at the apk and
#         make the update server stand-in's self-signed certificate.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: classes folder
	for aar in "$t/aar/$1"/*.aar; do
		d="$t/aar/x/$(basename "$aar" .aar)"
		rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
		done
	done
}

if [ "$1" = main ]; then
	mkdir -p "$t/classes"
	unpack main "$t/classes"
	res=(-S src/main/res) pkgs=()
	for d in "$t"/aar/x/*/; do
		[ -d "$d/res" ] && res+=(-S "$d/res")
		if [ -s "$d/R.txt" ]; then
			pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
		fi
	done
	gen="$t/generated-sources/aapt"
	rm -rf "$gen" && mkdir -p "$gen"
	aapt package -f -m --auto-add-overlay -I "$fw" -M src/main/AndroidManifest.xml "${res[@]}" \
		-A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.apk"
	# the checked-in R.java is the app's own and keeps its numbers (res/values/public.xml)
	rm -f "$gen/com/nortedor/amani/R.java"
else
	mkdir -p "$t/test-classes/com/android/tools"
	unpack test "$t/test-classes"
	echo "android_resource_apk=$(pwd)/$t/resources.apk" > "$t/test-classes/com/android/tools/test_config.properties"
	ks="$t/update-server.p12"
	if [ ! -f "$ks" ]; then
		keytool -genkeypair -keystore "$ks" -storepass amani-stub -alias server -keyalg RSA -validity 3650 \
			-dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
		keytool -exportcert -keystore "$ks" -storepass amani-stub -alias server -file "$t/update-server.cer" >/dev/null 2>&1
		keytool -importcert -noprompt -keystore "$t/update-server-trust.p12" -storepass amani-stub \
			-alias server -file "$t/update-server.cer" >/dev/null 2>&1
	fi
fi
