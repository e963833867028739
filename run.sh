#!/usr/bin/env bash
# Starts a scenario with the launcher: ./run.sh scenario.json
# A Java source file instead runs as a program over the project's classes: ./run.sh Example.java
set -e
cd "$(dirname "$0")"
ARG="$(cd "$OLDPWD" && realpath "$1")"
mvn -B -q -Dstyle.color=never -DskipTests install dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
CP="$(cat 00*/target/cp.txt stubs/target/cp.txt | tr '\n' ':')"
for m in stubs 00*; do CP="$m/target/classes:$CP"; done
case "$ARG" in
  *.java) exec java -cp "$CP" "$ARG" ;;
  *) exec java -cp "$CP" kd.bos.stub.Launcher "$ARG" ;;
esac
