#!/bin/bash
# Stops what scripts/backend-start.sh started: the Parse backend, the places stand-in and
# PostgreSQL if start had started it.
set -e
cd "$(dirname "$0")/.."
RUN=target/backend

for name in parse places; do
  pidfile="$RUN/$name.pid"
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  fi
  rm -f "$pidfile"
done

if [ -f "$RUN/postgres.started" ]; then
  read -r PG_VERSION PG_CLUSTER < "$RUN/postgres.started"
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" stop
  rm -f "$RUN/postgres.started"
fi
