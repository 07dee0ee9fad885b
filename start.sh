#!/usr/bin/env bash
# Starts MariaDB, builds the jar, puts it into run/plugins/ and starts the stand-in proxy in run/,
# which reads one action a line from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
bash mariadb.sh
mvn -B -q package -DskipTests
mkdir -p run/plugins
cp target/UltimateReporter.jar run/plugins/
cd run
exec java -cp "../target/test-classes:$(cat ../target/proxy.classpath)" StandInProxy
