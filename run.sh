#!/bin/bash
# Starts the backend stand-in, then the app in Robolectric from its launcher, with a console on standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
bash stubs/backend/start.sh
PATH="$PWD/src/test/host-bin:$PATH" exec java -cp "target/test-classes:target/classes:$(cat target/test-cp.txt):target/androidx-monitor/classes.jar" \
    --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    com.mirabex.tunekast3.host.AppConsole 2> target/run-stderr.log
