#!/usr/bin/env bash
# Runs examples/PrintExample.java on a PDF: bash examples/run.sh input.pdf outFolder/
# Builds the library and the renderer stand-in, starts the licence stand-in on loopback, stops it after.
set -eu
cd "$(dirname "$0")/.."
pdf=$(realpath "$1")
out=$(realpath -m "$2")/
port=${LICENCE_PORT:-18089}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/test-classes licence.LicenceStub "$port" &
licence=$!
trap 'kill $licence' EXIT
sleep 1
java -cp "target/classes:$(cat target/classpath.txt)" -Djna.library.path=target \
  -Drobot.fillcode.auth.url="http://127.0.0.1:$port/device/api/auth/limit/info" \
  examples/PrintExample.java "$pdf" "$out"
