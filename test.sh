#!/usr/bin/env bash
# Builds both apps and runs their tests; installs the Debian packages that the build needs.
# Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")"
need=()
for p in aapt android-framework-res unzip; do
    dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -q && apt-get install -y -q "${need[@]}"
fi
mvn -B test "$@"
