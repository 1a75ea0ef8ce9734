/*
 * Stand-in for the Kafka cluster during runs: one real Kafka broker (KRaft mode, from spring-kafka-test's
 * EmbeddedKafkaKraftBroker) listening on localhost:9092 until the process is stopped. Its data is not kept.
 */
package stubs.kafka;

import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public final class KafkaBroker {
    private KafkaBroker() {
    }

    public static void main(String[] args) throws InterruptedException {
        // One broker only, so replication above one fails.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        broker.brokerProperties(java.util.Map.of(
                "listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0",
                "auto.create.topics.enable", "true"));
        broker.afterPropertiesSet();
        System.out.println("Kafka broker ready on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
