#!/usr/bin/env bash
# Builds both apps and runs their tests; installs the Debian packages that the build and the
# tests need, and starts a broker (Debian's mosquitto) on a free loopback port for the tests.
# Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
need=()
for p in aapt android-framework-res unzip mosquitto; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q && apt-get install -y -q "${need[@]}"
fi
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
/usr/sbin/mosquitto -p "$port" >/dev/null 2>&1 &
broker=$!
trap 'kill $broker 2>/dev/null' EXIT
mvn -B test -Dxuanwu.mqtt.broker="tcp://127.0.0.1:$port" "$@"
