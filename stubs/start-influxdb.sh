#!/usr/bin/env bash
# Starts what stands in for InfluxDB 1.8 here: Debian's influxd 1.6.7 on 127.0.0.1:8087, its data
# under target/influxdb, then creates the database easythem and runs stubs/InfluxWriteProxy.java on
# localhost:8086 until stopped. Needs: apt-get install -y influxdb influxdb-client
set -eu
cd "$(dirname "$0")/.."
data="$PWD/target/influxdb"
mkdir -p "$data"
export INFLUXDB_HTTP_BIND_ADDRESS=127.0.0.1:8087 INFLUXDB_REPORTING_DISABLED=true \
	INFLUXDB_META_DIR="$data/meta" INFLUXDB_DATA_DIR="$data/data" INFLUXDB_DATA_WAL_DIR="$data/wal"
influxd run > "$data/influxd.log" 2>&1 &
influxd_pid=$!
trap 'kill $influxd_pid' EXIT
until curl -sf http://127.0.0.1:8087/ping; do sleep 0.5; done
influx -port 8087 -execute 'CREATE DATABASE easythem'
java stubs/InfluxWriteProxy.java
