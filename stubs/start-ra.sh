#!/usr/bin/env bash
# Starts the RA server stand-in (stubs.ra.RaServer) in the background: HTTPS on localhost:8443, the test CA's CRL
# over HTTP on localhost:8081. Needs stubs/work/ from stubs/start-card.sh. Log: stubs/work/ra.log.
# Arguments are handed to the server, e.g. --deprecated 1.0.0 --update-version 1.1.0
set -euo pipefail
cd "$(dirname "$0")/.."
for f in ca.crt ca.crl card.properties ra-server.p12; do
    [ -f "stubs/work/$f" ] || { echo "stubs/work/$f is missing: run stubs/start-card.sh first" >&2; exit 1; }
done
[ -f target/classes/stubs/ra/RaServer.class ] || mvn -B -q -Dstyle.color=never compile
mvn -B -q -Dstyle.color=never dependency:build-classpath -Dmdep.outputFile=target/ra-classpath.txt > /dev/null
if [ -f stubs/work/ra.pid ] && kill -0 "$(cat stubs/work/ra.pid)" 2> /dev/null; then
    kill "$(cat stubs/work/ra.pid)"
    while kill -0 "$(cat stubs/work/ra.pid)" 2> /dev/null; do sleep 0.2; done
fi
: > stubs/work/ra.log
nohup java -Dlogback.configurationFile=stubs/ra-logback.xml -cp "target/classes:$(cat target/ra-classpath.txt)" stubs.ra.RaServer "$@" > stubs/work/ra.log 2>&1 &
echo $! > stubs/work/ra.pid
for _ in $(seq 1 30); do
    grep -q "RA listening" stubs/work/ra.log && { echo "RA stand-in started (pid $(cat stubs/work/ra.pid)), log stubs/work/ra.log"; exit 0; }
    kill -0 "$(cat stubs/work/ra.pid)" 2> /dev/null || break
    sleep 1
done
cat stubs/work/ra.log >&2
echo "RA stand-in did not start" >&2
exit 1
