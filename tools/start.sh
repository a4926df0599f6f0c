#!/usr/bin/env bash
# The start command: tools/start.sh [--confirm-consent] [port]
# Starts the backend stand-in (stubs/backend) on this machine, then the launcher class
# (src/test/kotlin/.../PtlsAppLauncher.kt), which runs MainActivity under Robolectric pointed at that
# backend and writes a PNG of what it shows; the launcher prints the PNG's path. A first start shows
# the consent screen; --confirm-consent taps 我已了解 and shows the home tab.
set -euo pipefail
cd "$(dirname "$0")/.."
confirm=false
if [ "${1:-}" = "--confirm-consent" ]; then confirm=true; shift; fi
port="${1:-8080}"
./build.sh -q test-compile
PTLS_BACKEND_NO_BUILD=1 stubs/backend/run.sh "$port" > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q . target/backend.log 2>/dev/null && break; sleep 0.2; done
cat target/backend.log
mvn -B -o -q test -Dtest=PtlsAppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dptls.backend="http://localhost:$port" -Dptls.backend.port="$port" -Dptls.confirmConsent="$confirm" \
  -Dptls.screenshot="$PWD/target/screen.png" | grep -E "Screenshot|ERROR|FAIL" || true
