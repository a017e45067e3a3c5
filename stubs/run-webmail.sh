#!/bin/bash
# Starts the webmail server stand-in (stubs/java/stubs/WebmailServer.java) over FOLDER:
#   run-webmail.sh PORT FOLDER SID
# Needs `mvn -q -DskipTests package` once. Prints its base URL; runs until stopped.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" stubs.WebmailServer "$@"
