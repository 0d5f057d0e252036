#!/usr/bin/env bash
# Starts the stand-in servers of StubServers.java on this machine, runs the given command, then
# stops them. It makes a self-signed certificate for the three service names (keytool), a trust
# store and a hosts file that maps the names to 127.0.0.1, all under target/stubs, which the
# tests and the launch example read through pom.xml.
# Use: bash stubs/with-stubs.sh COMMAND [ARGS...]
set -eu
cd "$(dirname "$0")/.."
: "${JAVA_HOME:=$(ls -d /usr/lib/jvm/temurin-*-jdk-* | head -1)}"
export JAVA_HOME
out=target/stubs
mkdir -p "$out"
echo "127.0.0.1 tv.streamhub.example streamhub.example live.example" > "$out/hosts"
if [ ! -f "$out/server.p12" ]; then
  "$JAVA_HOME/bin/keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=tv.streamhub.example" -ext "SAN=dns:tv.streamhub.example,dns:streamhub.example,dns:live.example" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt
  "$JAVA_HOME/bin/keytool" -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
  rm -f "$out/trust.p12"
  "$JAVA_HOME/bin/keytool" -importcert -alias stub -file "$out/stub.crt" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
fi
[ -f "$out/gson.jar" ] || mvn -q -B dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$out" -Dmdep.stripVersion=true
"$JAVA_HOME/bin/java" -cp "$out/gson.jar" stubs/StubServers.java stubs "$out/server.p12" > "$out/stubs.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
  grep -q "stubs ready" "$out/stubs.log" && break
  kill -0 $pid 2>/dev/null || { cat "$out/stubs.log"; exit 1; }
  sleep 0.5
done
grep -q "stubs ready" "$out/stubs.log" || { cat "$out/stubs.log"; exit 1; }
"$@"
