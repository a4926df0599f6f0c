#!/usr/bin/env bash
# Builds with Maven: first makes the Android libraries (AARs) usable on Maven's class path
# (tools/fetch_aars.py), then runs mvn with the given goals, e.g. ./build.sh test
set -euo pipefail
cd "$(dirname "$0")"
python3 tools/fetch_aars.py
exec mvn -B "$@"
