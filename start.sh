#!/bin/sh
# The README's start: builds, then runs MainActivity in Robolectric (start/at/valvovel/Start.java),
# which reads the user's commands from standard input. SERVER=https://localhost:PORT sets the
# app's "server" setting first.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Djavax.net.ssl.trustStore=target/stub-trust.p12 \
  -Djavax.net.ssl.trustStorePassword=valvovel -Dserver="${SERVER:-}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" at.valvovel.Start
