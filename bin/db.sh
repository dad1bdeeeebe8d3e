#!/bin/bash
# db.sh start|stop: a throwaway PostgreSQL cluster for the receiver on 127.0.0.1:5433, made with
# initdb and run as the postgres user, holding the database "receiver" (user and password
# "receiver", as in conf/db.properties) with src/main/resources/sql/schema.sql loaded.
# stop ends the server and removes the cluster.
set -e
cd "$(dirname "$0")/.."
DATA=/tmp/receiver-pgdata
PORT=5433
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_postgres() { runuser -u postgres -- "$@"; }

case "$1" in
start)
	rm -rf "$DATA"
	mkdir -p "$DATA"
	chown postgres "$DATA"
	as_postgres "$BIN/initdb" -D "$DATA" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
	as_postgres "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
		-o "-c listen_addresses=127.0.0.1 -p $PORT -k /tmp" start
	as_postgres psql -q -h /tmp -p $PORT -U postgres -v ON_ERROR_STOP=1 \
		-c "CREATE ROLE receiver LOGIN PASSWORD 'receiver'" -c "CREATE DATABASE receiver OWNER receiver"
	as_postgres psql -q -h /tmp -p $PORT -U receiver -d receiver -v ON_ERROR_STOP=1 -f - <src/main/resources/sql/schema.sql
	;;
stop)
	as_postgres "$BIN/pg_ctl" -D "$DATA" -m fast -w stop
	rm -rf "$DATA"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 1
	;;
esac
