#!/usr/bin/env bash
# Runs a command (the tests, or the app's start) with the stand-in server (stubs/server) running
# on this machine's ports 80 and 443, then stops the server by its process id. The first run makes
# the server's self-signed certificate for the app's host names and the trust store that pom.xml
# hands to the JVM. Port 80 and 443 need root.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
  names=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^127\.' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$names" -keystore "$dir/server.p12" -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass standin -file "$dir/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$dir/server.cer" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass standin >/dev/null 2>&1
fi
java stubs/server/StandInServer.java stubs/server/places.tsv "$dir/server.p12" standin > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  grep -q listening "$dir/server.log" && break
  kill -0 $pid 2>/dev/null || { cat "$dir/server.log"; exit 1; }
  sleep 0.5
done
"$@"
