#!/bin/bash
# Starts the program: MariaDB, the stand-ins launcher, then Payara Micro with the war at
# /hopsworks-api. Builds first when the war is missing. Loads the seed data, prints the base URL
# once deployed and runs until stopped; stopping it stops the stand-ins too.
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
PORT=${PORT:-8080}
[ -f app/target/hopsworks-api.war ] || mvn -B -q -DskipTests package
bash start/mariadb.sh
mkdir -p target
: > target/payara.log
"$JAVA_HOME/bin/java" -cp "stubs/target/classes:$(cat stubs/target/launcher.classpath)" io.hops.stubs.Launcher \
  target/stand-ins > target/standins.log 2>&1 &
STANDINS=$!
trap 'kill $STANDINS $PAYARA 2>/dev/null' EXIT
until grep -q 'stand-ins ready' target/standins.log; do
  kill -0 $STANDINS 2>/dev/null || { cat target/standins.log; exit 1; }
  sleep 1
done
# names of Kubernetes services and raw.githubusercontent.com resolve through the cluster DNS
# stand-in's hosts file; the Trino and raw content stand-ins' certificates are trusted
"$JAVA_HOME/bin/java" -Djdk.net.hosts.file=target/stand-ins/hosts \
  -Djavax.net.ssl.trustStore=target/stand-ins/trino/truststore.p12 -jar app/target/payara/payara-micro.jar \
  --deploy app/target/hopsworks-api.war --contextroot hopsworks-api --port "$PORT" \
  $(cat start/micro-options) \
  > target/payara.log 2>&1 &
PAYARA=$!
until grep -q 'Payara Micro .* ready' target/payara.log; do
  kill -0 $PAYARA 2>/dev/null || { cat target/payara.log; exit 1; }
  sleep 2
done
# the tables exist once the war is deployed: load the users, project and members standing in for sign-up
mariadb -h 127.0.0.1 -u hopsworks -phopsworks hopsworks < start/seed.sql
echo "http://localhost:$PORT/hopsworks-api/api"
wait $PAYARA
