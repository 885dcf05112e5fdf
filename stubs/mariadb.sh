#!/usr/bin/env bash
# Stand-in for the MySQL server that AddUser writes to: a private MariaDB server (Debian's
# mariadb-server) on 127.0.0.1:3306, its data in stubs/build/mariadb (git-ignored), with the
# password db_password for root@localhost beside root's socket login, and the schema
# src/main/resources/briraria_db_ef_dev.sql loaded. When the server already runs, it does nothing.
set -euo pipefail
cd "$(dirname "$0")"
dpkg -s mariadb-server >/dev/null 2>&1 ||
	{ apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server; }
data=$PWD/build/mariadb
client=(mariadb --no-defaults --socket="$data/mysqld.sock" -uroot)
"${client[@]}" -e 'select 1' >/dev/null 2>&1 && exit 0
[ -d "$data/mysql" ] || mariadb-install-db --no-defaults --user=root --datadir="$data" >/dev/null
setsid /usr/sbin/mariadbd --no-defaults --user=root --datadir="$data" --socket="$data/mysqld.sock" \
	--bind-address=127.0.0.1 --port=3306 --character-set-server=utf8mb4 </dev/null >>"$data/server.log" 2>&1 &
for _ in $(seq 60); do "${client[@]}" -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
"${client[@]}" -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('db_password')"
"${client[@]}" < ../src/main/resources/briraria_db_ef_dev.sql
