#!/usr/bin/env bash
# The start: the stand-in server (stubs/server.py) on 127.0.0.1, then the app in Robolectric
# (src/test/java/com/pelnevik/keyboard/AppStart.kt) pointed at it, printing what each screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8765}
mkdir -p target
python3 stubs/server.py "$port" > target/stand-in.log 2>&1 &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dpelnevik.serverUrl="http://127.0.0.1:$port"
