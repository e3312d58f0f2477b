#!/usr/bin/env bash
# Starts the app as its users would, with Robolectric as its host: the agreement stand-in server on
# loopback, then the launcher activity pointed at it (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8765}"
java stubs/AgreementServer.java "$port" &
server=$!
trap 'kill "$server" 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Ddl.union.host="http://127.0.0.1:$port"
