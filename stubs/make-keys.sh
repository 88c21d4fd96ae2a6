#!/bin/bash
# Build-time keys for the API stand-in (stubs/vip/wuven/standin): a key pair for app.example that
# the stand-in serves HTTPS with, a trust store holding its certificate for the app's JVM, and a
# hosts file that points app.example (and service.example, the widget's host) at the stand-in's loopback address. Nothing here is committed.
# Usage: make-keys.sh BUILD_DIR [IP]
set -e
dir="$1"; ip="${2:-127.0.0.1}"
mkdir -p "$dir"
echo "$ip app.example service.example" > "$dir/hosts"
[ -f "$dir/stand-in.jks" ] && exit 0
rm -f "$dir/stand-in-key.p12" "$dir/stand-in.crt"
keytool -genkeypair -keystore "$dir/stand-in-key.p12" -storetype PKCS12 -storepass stand-in \
  -alias app.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
  -ext SAN=dns:app.example,dns:service.example -noprompt >/dev/null 2>&1
keytool -exportcert -keystore "$dir/stand-in-key.p12" -storepass stand-in -alias app.example \
  -file "$dir/stand-in.crt" >/dev/null 2>&1
keytool -importcert -keystore "$dir/stand-in.jks" -storetype JKS -storepass stand-in \
  -alias app.example -file "$dir/stand-in.crt" -noprompt >/dev/null 2>&1
