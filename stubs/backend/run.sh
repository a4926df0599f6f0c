#!/usr/bin/env bash
# Starts the backend stand-in (stubs/backend) on this machine: stubs/backend/run.sh [port]
# (default 8080). It compiles the test sources first (the stand-in lives there), then runs the server,
# which prints the address it listens on and each code sent by the sign-in stand-in.
set -euo pipefail
cd "$(dirname "$0")/../.."
if [ -z "${PTLS_BACKEND_NO_BUILD:-}" ]; then ./build.sh -q -o test-compile; fi
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Dptls.backend.seed=stubs/backend/seed.json com.talvedor.lushu.backend.BackendServerKt "${1:-8080}"
