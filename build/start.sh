#!/usr/bin/env bash
# The start command: runs the app on the host (Robolectric, src/test/kotlin/com/obrivio/tv/host/Host.kt) as a device
# does and writes the screen it reaches as target/host/screen.png and its view tree as target/host/views.txt.
# Usage: build/start.sh [ACTIVITY] [--action A] [--data URI] [--extra K=V] [--extra-bool K=V] [--extra-int K=V]
#        [--extra-long K=V] [--key NAME] [--hold NAME] [--text TEXT] [--click ID] [--wait MS] [--start ACTIVITY]
#        [--out DIR] [--stubs DIR|none]
# It builds first when target/ holds no build (after a change: mvn -o test-compile). It starts the stand-ins of
# stubs/ on the data folder DIR (default stubs/data; log in target/host/stubs.log), points the app's settings at
# them, and stops them when the run ends.
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -f target/test-classes/com/obrivio/tv/host/Host.class ]; then
  MAVEN_OPTS= mvn -B -q test-compile
fi
stubs=stubs/data args=()
while [ $# -gt 0 ]; do if [ "$1" = --stubs ]; then stubs=$2; shift 2; else args+=("$1"); shift; fi; done
mkdir -p target/host
printf '%s\n' "${args[@]}" > target/host/args.txt
cp="target/test-classes:target/classes:$(cat target/classpath.txt)"
if [ "$stubs" != none ]; then
  java -cp "$cp" com.obrivio.stubs.StubsMain --data "$stubs" > target/host/stubs.log 2>&1 &
  pid=$!
  trap 'kill $pid 2>/dev/null' EXIT
  until grep -q "stand-ins ready" target/host/stubs.log; do
    kill -0 $pid 2>/dev/null || { cat target/host/stubs.log; exit 1; }; sleep 0.2
  done
  set -- -Dhudson.wp.db_url=http://127.0.0.1:8902 -Dhudson.admin.r2_endpoint=http://127.0.0.1:8904 \
    -Dhudson.admin.r2_bucket=hudson -Dhudson.admin.r2_access_key=stub -Dhudson.admin.r2_secret_key=stub \
    -Dhudson.portal.base_url=http://127.0.0.1:8906 -Dhudson.trailers.base=https://trailers.media-worker.example \
    -Dhudson.weather.base_url=https://weather.example
fi
# BootstrapDns's fallback resolvers point at this machine, so a run never calls the fixed public ones; the outside
# servers' names resolve through build/hosts to the stand-ins, whose certificate the run trusts.
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dhost.args=target/host/args.txt "$@" \
  -Dhudson.dns.resolver1=127.0.0.1 -Dhudson.dns.resolver2=127.0.0.1 -Djdk.net.hosts.file=build/hosts \
  -Djavax.net.ssl.trustStore=target/stub-tls/trust.p12 -Djavax.net.ssl.trustStorePassword=stubpass \
  -cp "$cp" org.junit.runner.JUnitCore com.obrivio.tv.host.Host
