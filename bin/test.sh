#!/bin/bash
# test.sh: installs what the tests need when it is missing (PostgreSQL, freshclam, unzip), starts
# the throwaway database (bin/db.sh), runs the tests and stops the database.
cd "$(dirname "$0")/.."
missing=""
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing="postgresql"
command -v freshclam >/dev/null || missing="$missing clamav-freshclam"
command -v unzip >/dev/null || missing="$missing unzip"
if [ -n "$missing" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing || exit 1
fi
bash bin/db.sh start || exit 1
mvn -B test
rc=$?
bash bin/db.sh stop
exit $rc
