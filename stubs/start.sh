#!/usr/bin/env bash
# Starts what the service needs on this machine, in the background: the real Kafka broker (kafka/)
# and the stand-in for the storage cluster (REST on localhost:80, CLI over SSH on localhost:22, its
# state fresh from cluster.json at each start). Returns once all of them answer.
set -e
cd "$(dirname "$0")"
kafka/start.sh
answers() { (exec 3<>/dev/tcp/localhost/$1) 2>/dev/null; }
# one stand-in a machine, so that its state is fresh
pkill -f "cluster.Cluster cluster.json" || true
for i in $(seq 20); do answers 80 || break; sleep 0.5; done
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
nohup java -cp "target/classes:$(cat target/classpath.txt)" cluster.Cluster cluster.json > target/cluster.log 2>&1 &
for i in $(seq 60); do answers 80 && answers 22 && break; sleep 1; done
answers 80 && answers 22 || { echo "cluster stand-in did not answer, see stubs/target/cluster.log" >&2; exit 1; }
# its host key, for the service's ssh calls that check it
mkdir -p ~/.ssh
ssh-keygen -R localhost > /dev/null 2>&1 || true
ssh-keyscan -p 22 localhost 2> /dev/null >> ~/.ssh/known_hosts
