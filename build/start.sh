#!/usr/bin/env bash
# The start command: runs the app on the host (Robolectric, src/test/kotlin/com/obrivio/tv/host/Host.kt) as a device
# does and writes the screen it reaches as target/host/screen.png and its view tree as target/host/views.txt.
# Usage: build/start.sh [ACTIVITY] [--action A] [--data URI] [--extra K=V] [--extra-bool K=V] [--extra-int K=V]
#        [--extra-long K=V] [--key NAME] [--text TEXT] [--click ID] [--wait MS] [--out DIR]
# It builds first when target/ holds no build (after a change: mvn -o test-compile).
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -f target/test-classes/com/obrivio/tv/host/Host.class ]; then
  MAVEN_OPTS= mvn -B -q test-compile
fi
mkdir -p target/host
printf '%s\n' "$@" > target/host/args.txt
# BootstrapDns's fallback resolvers point at this machine, so a run never calls the fixed public ones.
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dhost.args=target/host/args.txt \
  -Dhudson.dns.resolver1=127.0.0.1 -Dhudson.dns.resolver2=127.0.0.1 -Djdk.net.hosts.file=build/hosts \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.obrivio.tv.host.Host
