#!/usr/bin/env bash
# Database host: PostgreSQL 15 from Debian on localhost:5432, role calralia (password calralia).
# Installs and starts it if needed, then creates the database anew with the schema and the
# demo data of the directory stand-in (stubs/directory/*.sql).
# The database name is calralia, or $CALRALIA_DB when set.
set -euo pipefail
cd "$(dirname "$0")/.."
db=${CALRALIA_DB:-calralia}

if ! command -v pg_ctlcluster >/dev/null || [ ! -d /usr/lib/postgresql ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version main"; then
  pg_createcluster "$version" main >/dev/null
fi
pg_ctlcluster "$version" main start 2>/dev/null || true
for i in $(seq 1 30); do
  pg_isready -q -h localhost -p 5432 && break
  sleep 1
done

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"; }
psql_admin -tc "SELECT 1 FROM pg_roles WHERE rolname='calralia'" | grep -q 1 \
  || psql_admin -c "CREATE ROLE calralia LOGIN PASSWORD 'calralia'"
psql_admin -c "DROP DATABASE IF EXISTS \"$db\" WITH (FORCE)"
psql_admin -c "CREATE DATABASE \"$db\" OWNER calralia"

export PGPASSWORD=calralia
psql -v ON_ERROR_STOP=1 -q -h localhost -U calralia -d "$db" -f 001_calralia/src/main/resources/schema.sql
for f in stubs/directory/*.sql; do
  if [ -e "$f" ]; then psql -v ON_ERROR_STOP=1 -q -h localhost -U calralia -d "$db" -f "$f"; fi
done
echo "database $db ready on localhost:5432"
