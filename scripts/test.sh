#!/bin/bash
# The test command: installs what is missing, starts the backend and the stand-in services,
# runs the tests, stops what it started. Exits non-zero when a test fails.
set -e
cd "$(dirname "$0")/.."
trap 'bash scripts/backend-stop.sh' EXIT
RESET_DB=1 bash scripts/backend-start.sh
mvn -B test "$@"
