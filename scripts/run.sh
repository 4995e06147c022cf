#!/bin/bash
# The start: the backend as for the tests, then the launcher, which installs the app afresh in
# Robolectric, starts the launcher activity and writes a picture of its window to target/screens/.
set -e
cd "$(dirname "$0")/.."
trap 'bash scripts/backend-stop.sh' EXIT
bash scripts/backend-start.sh
mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
