#!/usr/bin/env bash
# Makes, once, what the release-server stand-in (stubs/UpdateServer.java) and the app's JVM need,
# in the folder given (default target/stub): a TLS key for updates.example with a trust store, a
# hosts file that maps updates.example to 127.0.0.1, a release signing key and another key, and
# release APKs of ru.seltarel.app: seltarel-19.apk (1.0.18, release key), other-19.apk (1.0.18,
# the other key) and seltarel-18.apk (1.0.17, release key). Store passwords: seltarel.
set -euo pipefail
dir=${1:-target/stub}
[ -f "$dir/seltarel-18.apk" ] && exit 0
mkdir -p "$dir" && cd "$dir"
rm -f ./*.p12 ./*.apk ./*.idsig
key() { keytool -genkeypair -storetype PKCS12 -keystore "$1.p12" -storepass seltarel -alias "$1" -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}" >/dev/null 2>&1; }
key tls updates.example -ext SAN=dns:updates.example
keytool -exportcert -keystore tls.p12 -storepass seltarel -alias tls -file tls.cer >/dev/null 2>&1
keytool -importcert -noprompt -storetype PKCS12 -keystore trust.p12 -storepass seltarel -alias updates \
  -file tls.cer >/dev/null 2>&1
echo "127.0.0.1 updates.example" > hosts
key release "SELTAREL release"
key other "Someone else"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.seltarel.app"/>' \
  > AndroidManifest.xml
apk() {
  aapt package -f -M AndroidManifest.xml --version-code "$2" --version-name "$3" \
    -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
  apksigner sign --ks "$1.p12" --ks-pass pass:seltarel --v4-signing-enabled false --out "$4" unsigned.apk
}
apk release 19 1.0.18 seltarel-19.apk
apk other 19 1.0.18 other-19.apk
apk release 18 1.0.17 seltarel-18.apk
