#!/bin/bash
# Starts PostgreSQL, the Parse backend (backend/, port 1337) and the places stand-in
# (stubs/places, port 1338) on loopback, installing what is missing (Debian, as root).
# Idempotent. Logs and pid files: target/backend/. Stop with scripts/backend-stop.sh.
set -e
cd "$(dirname "$0")/.."
RUN=target/backend
OUTBOX="${OUTBOX_DIR:-$PWD/target/outbox}"
mkdir -p "$RUN" "$OUTBOX"

bash scripts/install.sh
command -v node >/dev/null || { echo "Node.js 20 is needed for parse-server" >&2; exit 1; }
[ -d backend/node_modules ] || (cd backend && npm ci --no-audit --no-fund)

read -r PG_VERSION PG_CLUSTER PG_PORT PG_STATUS _ < <(pg_lsclusters -h | head -1)
if [ "$PG_STATUS" != online ]; then
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
  echo "$PG_VERSION $PG_CLUSTER" > "$RUN/postgres.started"
fi
psql_admin() { su postgres -c "psql -p $PG_PORT -tAc \"$1\""; }
if [ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = 'pushtime'")" != 1 ]; then
  psql_admin "CREATE ROLE pushtime LOGIN PASSWORD 'pushtime'"
fi
if [ -n "$RESET_DB" ]; then # a clean database for a test run
  psql_admin "DROP DATABASE IF EXISTS pushtime WITH (FORCE)"
fi
if [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = 'pushtime'")" != 1 ]; then
  psql_admin "CREATE DATABASE pushtime OWNER pushtime"
fi

running() { [ -f "$RUN/$1.pid" ] && kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null; }
start() { # name, node script
  running "$1" && return
  OUTBOX_DIR="$OUTBOX" DATABASE_URI="postgres://pushtime:pushtime@127.0.0.1:$PG_PORT/pushtime" \
    nohup node "$2" > "$RUN/$1.log" 2>&1 &
  echo $! > "$RUN/$1.pid"
}
wait_for() { # name, url
  for _ in $(seq 120); do
    curl -sf -o /dev/null "$2" && return
    running "$1" || break
    sleep 0.5
  done
  echo "$1 did not start; its log:" >&2
  tail -20 "$RUN/$1.log" >&2
  exit 1
}
start parse backend/index.js
start places stubs/places/server.js
wait_for parse http://127.0.0.1:1337/parse/health
wait_for places "http://127.0.0.1:1338/maps/api/place/autocomplete/json?input=a"

rm -f "$OUTBOX"/*.jsonl
echo "backend on http://localhost:1337/parse, places on http://localhost:1338, outbox $OUTBOX"
