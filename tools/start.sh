#!/bin/sh
# Starts the app: builds it, then runs MainActivity under Robolectric in tools/console's AppConsole,
# which prints the screen and takes commands (help) from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test < /dev/null
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
    -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
    com.example.androidemptyproject.console.AppConsoleKt
