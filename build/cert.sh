#!/bin/sh
# Makes the replacement backend's self-signed certificate for the app's hosts, and a trust store
# that holds it (stubs/README: not committed, made at build time).
set -e
T=$1; P=changeit
[ -f "$T/backend.p12" ] && exit 0
mkdir -p "$T"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$T/backend.p12" -storepass $P -dname CN=endpoints.example \
  -ext SAN=dns:endpoints.example,dns:api.example,dns:rtc-server.example,dns:default-api.example,dns:accounts.example,dns:users-db.example
keytool -exportcert -alias backend -keystore "$T/backend.p12" -storepass $P -file "$T/backend.cer"
keytool -importcert -noprompt -alias backend -file "$T/backend.cer" -storetype PKCS12 \
  -keystore "$T/truststore.p12" -storepass $P
