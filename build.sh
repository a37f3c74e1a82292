#!/usr/bin/env bash
# Builds the program and runs all tests against the database that scripts/db.sh starts.
set -euo pipefail
cd "$(dirname "$0")"
scripts/db.sh
mvn -B verify "$@"
