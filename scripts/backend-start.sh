#!/usr/bin/env bash
# Starts the app's backend on this machine: a private PostgreSQL 15 cluster (with PostGIS) and the
# Parse Server in stubs/parse-server, installing what is missing first. Data, logs and pid files
# live in $TAPP_BACKEND_DIR (default /tmp/tapp-backend). Running it again while all is up does
# nothing. scripts/backend-stop.sh stops what this started.
set -euo pipefail
cd "$(dirname "$0")/.."
stub="$PWD/stubs/parse-server"
dir="${TAPP_BACKEND_DIR:-/tmp/tapp-backend}"
pgbin=/usr/lib/postgresql/15/bin
pgdata="$dir/pgdata"
health=http://localhost:1337/parse/health

# PostgreSQL refuses to run as root: its commands run as the postgres user.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -x "$pgbin/pg_ctl" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
  # The package may start Debian's own cluster on port 5432, which the private one below needs.
  pg_ctlcluster 15 main stop 2>/dev/null || true
fi
if [ ! -d "$stub/node_modules" ]; then
  (cd "$stub" && npm ci --no-audit --no-fund)
fi

mkdir -p "$dir/files"
new=
if [ ! -f "$pgdata/PG_VERSION" ]; then
  mkdir -p "$pgdata"
  chown postgres: "$pgdata" 2>/dev/null || true
  as_pg "$pgbin/initdb" -D "$pgdata" -U postgres -E UTF8 --locale=C.UTF-8 \
    --auth-local=peer --auth-host=scram-sha-256 >/dev/null
  cat >> "$pgdata/postgresql.conf" <<EOF
listen_addresses = 'localhost'
port = 5432
unix_socket_directories = '$pgdata'
EOF
  new=1
fi
if ! as_pg "$pgbin/pg_ctl" -D "$pgdata" status >/dev/null 2>&1; then
  as_pg "$pgbin/pg_ctl" -D "$pgdata" -l "$pgdata/postgres.log" -w start >/dev/null
fi
if [ -n "$new" ]; then
  as_pg psql -h "$pgdata" -U postgres -d postgres -v ON_ERROR_STOP=1 -q -v name=tapp -v pass=tapp <<'EOF'
CREATE ROLE :"name" LOGIN PASSWORD :'pass';
CREATE DATABASE :"name" OWNER :"name";
\connect :"name"
CREATE EXTENSION postgis;
EOF
fi

if curl -sf "$health" >/dev/null; then
  exit 0
fi
# The server keeps uploaded files under ./files of its working directory.
cd "$dir"
setsid nohup node "$stub/index.js" >parse-server.log 2>&1 </dev/null &
echo $! >parse-server.pid
for _ in $(seq 1 60); do
  if curl -sf "$health" >/dev/null; then
    echo "Parse Server up at http://localhost:1337/parse (data in $dir)"
    exit 0
  fi
  sleep 1
done
echo "Parse Server did not answer at $health; see $dir/parse-server.log" >&2
exit 1
