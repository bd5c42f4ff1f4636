#!/bin/bash
# Prints an API token for a seeded user (start/seed.sql), minted by the sign-in stand-in.
# Usage: bash start/token.sh <username> [audience]
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
"$JAVA_HOME/bin/java" -cp "stubs/target/classes:$(cat stubs/target/launcher.classpath)" \
  io.hops.stubs.signin.TokenMinter "$@"
