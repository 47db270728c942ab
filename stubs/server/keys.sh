#!/usr/bin/env bash
# Stand-in settings: makes, with keytool, the key of stubs/server/ApiServer.java for the host names
# in stubs/server/hosts, and a trust store holding its certificate for the app's JVM
# (-Djavax.net.ssl.trustStore). Usage: keys.sh DIR
set -euo pipefail
dir=$1
names=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$(dirname "$0")/hosts")
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 2 -dname CN=localhost -ext "SAN=$names" \
  -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias server -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias server -file "$dir/server.crt" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
