#!/usr/bin/env bash
# Installs Debian's mariadb-server when missing, starts it on 127.0.0.1:3306 when it is not
# running, and creates the database `ultimatereporter` with the user reporter / reporter.
set -euo pipefail
if ! command -v mariadbd >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
	mariadb-admin ping --silent >/dev/null
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS ultimatereporter;
CREATE USER IF NOT EXISTS 'reporter'@'%' IDENTIFIED BY 'reporter';
GRANT ALL PRIVILEGES ON ultimatereporter.* TO 'reporter'@'%';
SQL
