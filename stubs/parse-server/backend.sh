#!/usr/bin/env bash
# Stand-in for the app's own backend: installs what it needs, starts PostgreSQL with PostGIS and
# parse-server (server.js) on 127.0.0.1:1337, and waits until it answers; then gives _User its
# featuredRating column and loads the profile questions (questions.json) into an empty Question class.
#   backend.sh start   install if missing, then start (only the last steps if already answering)
#   backend.sh stop    stop the server started here
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
health="http://127.0.0.1:1337/parse/health"
as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_postgres() { as_root runuser -u postgres -- "$@"; }

install() {
  local missing=()
  for pkg in postgresql postgresql-15-postgis-3 aapt android-framework-res curl; do
    dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    as_root apt-get update -qq
    as_root env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
  fi
  [ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)
}

database() {
  pg_lsclusters -h | grep -q online || as_root pg_ctlcluster 15 main start
  as_postgres psql -qtAc "SELECT 1 FROM pg_roles WHERE rolname='braviren'" | grep -q 1 ||
    as_postgres psql -qc "CREATE ROLE braviren LOGIN PASSWORD 'braviren'"
  as_postgres psql -qtAc "SELECT 1 FROM pg_database WHERE datname='braviren'" | grep -q 1 ||
    as_postgres psql -qc "CREATE DATABASE braviren OWNER braviren"
  as_postgres psql -q -d braviren -c "CREATE EXTENSION IF NOT EXISTS postgis"
}

seed() {
  local keys=(-H "X-Parse-Application-Id: braviren" -H "X-Parse-Master-Key: braviren-master")
  # the featured lists ask for students without a featuredRating, which PostgreSQL can ask only once
  # the column exists (an error answers once it does)
  curl -sf "${keys[@]}" -X PUT -H "Content-Type: application/json" -d '{"fields":{"featuredRating":{"type":"Number"}}}' \
    "${health%/health}/schemas/_User" >/dev/null || true
  curl -sf "${keys[@]}" "${health%/health}/classes/Question?limit=1" | grep -q '"results":\[\]' || return 0
  node -e 'for (const q of require(process.argv[1])) console.log(JSON.stringify(q))' "$here/questions.json" |
    while read -r q; do
      curl -sf "${keys[@]}" -H "Content-Type: application/json" -d "$q" "${health%/health}/classes/Question" >/dev/null
    done
}

start() {
  if curl -sf "$health" >/dev/null 2>&1; then seed; return 0; fi
  install
  database
  (cd "$here" && exec nohup node server.js >"$here/server.log" 2>&1 & echo $! >"$here/server.pid")
  for _ in $(seq 1 120); do
    if curl -sf "$health" >/dev/null 2>&1; then echo "backend answering on $health"; seed; return 0; fi
    sleep 1
  done
  cat "$here/server.log" >&2
  echo "backend did not answer" >&2
  return 1
}

stop() {
  if [ -f "$here/server.pid" ]; then kill "$(cat "$here/server.pid")" 2>/dev/null || true; rm -f "$here/server.pid"; fi
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
