#!/usr/bin/env bash
# Bancos dos testes: primário MariaDB em 127.0.0.1:3307 e sua réplica em 3308, root sem senha, base test.
# Não faz nada onde os dois já respondem e a réplica está em dia. Os servidores ficam rodando.
set -eu
dir=${TEST_DB_DIR:-/tmp/backend-test-db}
PATH=$PATH:/usr/sbin
q() { mariadb -h127.0.0.1 -P"$1" -uroot -e "$2"; }
for port in 3307 3308; do
	q $port 'select 1' >/dev/null 2>&1 && continue
	d=$dir/$port
	if [ ! -d "$d/data/mysql" ]; then
		mkdir -p "$d" && chown mysql:mysql "$d"
		mariadb-install-db --user=mysql --datadir="$d/data" --auth-root-authentication-method=normal >"$d/log" 2>&1
	fi
	nohup mariadbd --no-defaults --user=mysql --datadir="$d/data" --port=$port --socket="$d/sock" --pid-file="$d/pid" \
		--server-id=$port --log-bin=bin --bind-address=127.0.0.1 >>"$d/log" 2>&1 &
done
for i in $(seq 60); do q 3307 'select 1' >/dev/null 2>&1 && q 3308 'select 1' >/dev/null 2>&1 && break; sleep 1; done
if [ -z "$(q 3308 'show slave status')" ]; then
	q 3307 "delete from mysql.global_priv where user=''; flush privileges; create user if not exists repl@'%' identified by 'repl'; grant replication slave on *.* to repl@'%';
		create database if not exists test"
	q 3308 "change master to master_host='127.0.0.1', master_port=3307, master_user='repl', master_password='repl',
		master_use_gtid=slave_pos; start slave"
fi
q 3308 'start slave' 2>/dev/null || true
for i in $(seq 30); do
	[ "$(q 3308 'show slave status\G' | sed -n 's/ *Seconds_Behind_Master: //p')" = 0 ] && q 3308 'use test' 2>/dev/null && exit 0
	sleep 1
done
echo "réplica não alcançou o primário" >&2
exit 1
