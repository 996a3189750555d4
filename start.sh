#!/usr/bin/env bash
# Builds the app and starts it in Robolectric; host actions are read from standard input
# (see README.md). Arguments go to start.Start (--files DIR, --no-webview-features).
set -e
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.classpath)" \
  start.Start "$@"
