#!/usr/bin/env bash
# Starts the TSA stand-in (stubs.tsa.TsaServer) in the background from the project root:
#   stubs/start-tsa.sh [httpPort [tcpPort [clientId [clientSecret]]]]   (defaults 8319 8318 tkm-client tkm-secret)
# Log: stubs/work/tsa.log, pid: stubs/work/tsa.pid, certificates: stubs/work/tsa/{ca,tsa}.crt.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/work/tsa
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=stubs/work/tsa/classpath.txt
nohup java -cp "target/classes:$(cat stubs/work/tsa/classpath.txt)" stubs.tsa.TsaServer "$@" \
    > stubs/work/tsa.log 2>&1 &
echo $! > stubs/work/tsa.pid
for _ in $(seq 1 30); do
    grep -q "certificates written" stubs/work/tsa.log && { echo "TSA stand-in started (pid $(cat stubs/work/tsa.pid))"; exit 0; }
    kill -0 "$(cat stubs/work/tsa.pid)" 2>/dev/null || break
    sleep 1
done
cat stubs/work/tsa.log >&2
exit 1
