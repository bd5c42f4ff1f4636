#!/bin/bash
# Installs MariaDB from Debian if it is missing, starts it if it is not running, and creates the
# database `hopsworks` with the user the JDBC pool signs in with. The same server holds the online
# feature store (a database per project, a user per member), which the application makes and grants
# through that user, so it may create databases and users and grant what it holds; and the seeded
# project's online feature store database `demo`, which project creation would make.
set -e
SUDO=""
[ "$(id -u)" -ne 0 ] && SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1; then
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q mariadb-server
fi
if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
  $SUDO service mariadb start
fi
$SUDO mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS hopsworks;
CREATE USER IF NOT EXISTS 'hopsworks'@'localhost' IDENTIFIED BY 'hopsworks';
CREATE USER IF NOT EXISTS 'hopsworks'@'127.0.0.1' IDENTIFIED BY 'hopsworks';
GRANT ALL PRIVILEGES ON hopsworks.* TO 'hopsworks'@'localhost';
GRANT ALL PRIVILEGES ON hopsworks.* TO 'hopsworks'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO 'hopsworks'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'hopsworks'@'127.0.0.1' WITH GRANT OPTION;
CREATE DATABASE IF NOT EXISTS demo;
SQL
