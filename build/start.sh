#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric and plays the web app's part from the
# script FILE, or from standard input. Maven runs without standard input, which is the app's.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile < /dev/null
mvn -q -B -f app.xml dependency:build-classpath -Dmdep.outputFile=target/test.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.fendator.capacitor.start.StartKt "$@"
