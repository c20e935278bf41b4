#!/usr/bin/env bash
# Starts the program: the stand-in backend (stubs/), then the app's launcher activity under
# Robolectric, pointed at the stand-in; LaunchTest prints the texts of the screen that came up.
# The stand-in stops when the app has shown its screen. Port: STUB_PORT (8765).
set -euo pipefail
cd "$(dirname "$0")"
port=${STUB_PORT:-8765}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Dstub.port="$port" -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.StubServerKt &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    curl -s "http://127.0.0.1:$port/api/register_permission" >/dev/null && break
    sleep 0.2
done
mvn -q -B surefire:test -Dtest=LaunchTest -Dgiftregistry.base_url="http://127.0.0.1:$port"
