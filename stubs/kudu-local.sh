#!/usr/bin/env bash
# Local stand-in for the Kudu cluster: a real kudu-master and kudu-tserver from the
# org.apache.kudu:kudu-binary jar (linux x86_64 only), on 127.0.0.1:7051, with the table of
# src/main/resources/kudu-table.json. `stubs/kudu-local.sh` starts them (idempotent);
# `stubs/kudu-local.sh stop` stops what it started.
set -e
cd "$(dirname "$0")/.."
root=$PWD/target/kudu
dir=$root/kudu-binary-1.17.1-linux-x86_64
master=127.0.0.1:7051

if [ "$1" = stop ]; then
  for p in "$root"/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
  exit 0
fi

if [ ! -x "$dir/bin/kudu" ]; then
  mvn -B -q dependency:unpack -Dartifact=org.apache.kudu:kudu-binary:1.17.1:jar:linux-x86_64 -DoutputDirectory="$root"
  chmod +x "$dir"/bin/*
fi
export LD_LIBRARY_PATH=$dir/lib SASL_PATH=$dir/lib/sasl2
flags="--unlock_unsafe_flags --time_source=system_unsync --webserver_enabled=false"

start() { # name, flags
  if [ -f "$root/$1.pid" ] && kill -0 "$(cat "$root/$1.pid")" 2>/dev/null; then return; fi
  mkdir -p "$root/$1"
  nohup "$dir/bin/kudu-$1" --fs_wal_dir="$root/$1" --logtostderr $flags "${@:2}" \
    </dev/null >"$root/$1.log" 2>&1 &
  echo $! >"$root/$1.pid"
}
start master --rpc_bind_addresses=$master
start tserver --rpc_bind_addresses=127.0.0.1:7050 --tserver_master_addrs=$master

for _ in $(seq 60); do
  "$dir/bin/kudu" cluster ksck $master >/dev/null 2>&1 && break
  sleep 1
done
table=$(sed -n 's/.*"table_name": "\(.*\)".*/\1/p' src/main/resources/kudu-table.json)
if ! "$dir/bin/kudu" table list $master | grep -qx "$table"; then
  "$dir/bin/kudu" table create $master "$(cat src/main/resources/kudu-table.json)"
fi
