#!/usr/bin/env bash
# Runs the real Kafka broker (kafka_2.13 from Maven Central) for local runs and tests: one node in
# KRaft mode on localhost:9092, in the background. Returns once the broker answers.
set -e
cd "$(dirname "$0")"
answers() { (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; }
answers && exit 0
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=$(cat target/classpath.txt)
java -cp "$CP" kafka.tools.StorageTool format --ignore-formatted -c server.properties \
    -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" > /dev/null
nohup java -cp "$CP" kafka.Kafka server.properties > target/kafka.log 2>&1 &
for i in $(seq 90); do answers && exit 0; sleep 1; done
echo "Kafka broker did not answer on localhost:9092, see stubs/kafka/target/kafka.log" >&2
exit 1
