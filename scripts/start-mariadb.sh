#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it on 127.0.0.1:3306
# and creates the database genericd and the user that the tests and the example use.
set -eu

if ! command -v mysqld_safe >/dev/null 2>&1
then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mysqladmin ping >/dev/null 2>&1
then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	# a test that fails inside a transaction must not leave the next one waiting for its locks
	nohup mysqld_safe --bind-address=127.0.0.1 --port=3306 --lock-wait-timeout=20 >/dev/null 2>&1 &
	for i in $(seq 60)
	do
		mysqladmin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS genericd;
CREATE USER IF NOT EXISTS 'persist'@'localhost' IDENTIFIED BY 'persist';
CREATE USER IF NOT EXISTS 'persist'@'%' IDENTIFIED BY 'persist';
GRANT ALL ON genericd.* TO 'persist'@'localhost';
GRANT ALL ON genericd.* TO 'persist'@'%';
SQL
echo "MariaDB is up on 127.0.0.1:3306, database genericd, user persist"
