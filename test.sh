#!/usr/bin/env bash
# Builds the stand-ins and the plugin and runs every test. The MySQL test needs a MariaDB server on
# 127.0.0.1:3306: when none answers, it is installed from Debian's packages (if missing) and started.
set -euo pipefail
cd "$(dirname "$0")"

if ! (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; then
    if ! command -v mariadbd >/dev/null 2>&1; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
    fi
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for _ in $(seq 1 60); do
        (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null && break
        sleep 1
    done
fi
# The user and database the MySQL test (and config.yml's mysql section) use.
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ptempo;
CREATE USER IF NOT EXISTS 'ptempo'@'localhost' IDENTIFIED BY 'ptempo';
CREATE USER IF NOT EXISTS 'ptempo'@'127.0.0.1' IDENTIFIED BY 'ptempo';
GRANT ALL ON ptempo.* TO 'ptempo'@'localhost';
GRANT ALL ON ptempo.* TO 'ptempo'@'127.0.0.1';
SQL

mvn -B -q -f stubs/pom.xml install
mvn -B test
