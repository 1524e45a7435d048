#!/bin/bash
# Writes target/hosts (every name of stubs/hosts on the stand-in's address) and, when the names change,
# a self-signed certificate for all of them: target/stub-keystore.p12 (the stand-in server's key) and
# target/stub-truststore.p12 (what the app's JVM trusts). Never committed.
#   stub-tls.sh <basedir> <build dir> <ip>
set -euo pipefail
BASE=$1
OUT=$2
IP=$3
NAMES=$(grep -v '^#' "$BASE/stubs/hosts" | grep -v '^[[:space:]]*$')
mkdir -p "$OUT"
printf '%s\n' $NAMES | sed "s/^/$IP /" > "$OUT/hosts"
KS=$OUT/stub-keystore.p12
TS=$OUT/stub-truststore.p12
if [ ! -f "$KS" ] || [ ! -f "$TS" ] || [ "$BASE/stubs/hosts" -nt "$KS" ]; then
  rm -f "$KS" "$TS" "$OUT/stub.crt"
  SAN=$(printf "dns:%s," $NAMES localhost)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "SAN=${SAN%,}" -keystore "$KS" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$KS" -storepass changeit -file "$OUT/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$OUT/stub.crt" -keystore "$TS" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
