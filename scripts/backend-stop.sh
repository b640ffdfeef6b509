#!/usr/bin/env bash
# Stops what scripts/backend-start.sh started: the Parse Server (by its pid file) and the private
# PostgreSQL cluster in $TAPP_BACKEND_DIR (default /tmp/tapp-backend). The data stays.
set -uo pipefail
dir="${TAPP_BACKEND_DIR:-/tmp/tapp-backend}"
pgbin=/usr/lib/postgresql/15/bin
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ -f "$dir/parse-server.pid" ]; then
  pid="$(cat "$dir/parse-server.pid")"
  # Only if that pid is still the server (after a restart of the machine it may be another process).
  if grep -q index.js "/proc/$pid/cmdline" 2>/dev/null && kill "$pid"; then
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$dir/parse-server.pid"
fi
if [ -f "$dir/pgdata/postmaster.pid" ]; then
  as_pg "$pgbin/pg_ctl" -D "$dir/pgdata" -m fast -w stop >/dev/null
fi
exit 0
