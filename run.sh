#!/usr/bin/env bash
# Starts the program: the database with schema and demo data (scripts/db.sh), the directory
# stand-in on localhost:10389, the mail stand-in on localhost:10025, then the web application in
# Jetty on http://localhost:8080/ (the servlet at /servlet/webdav.ical). Ctrl-C stops all of it.
set -euo pipefail
cd "$(dirname "$0")"
scripts/db.sh
mvn -B -q install -DskipTests
mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
stubs="stubs/target/classes:$(cat stubs/target/classpath.txt)"

# the stand-ins run in the background until this script ends
pids=()
stop() {
  for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
}
trap stop EXIT
trap 'exit 130' INT TERM
java -cp "$stubs" com.calralia.stubs.DirectoryServer 10389 stubs/directory &
pids+=($!)
java -cp "$stubs" com.calralia.stubs.MailServer 10025 &
pids+=($!)

# from 001_calralia, where the relative paths of the settings file resolve
cd 001_calralia
mvn -B jetty:run -Dopenexchange.propfile="$PWD/src/main/webapp/WEB-INF/openexchange.properties"
