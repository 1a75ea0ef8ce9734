/*
 * Runs each permission-client producer once against a Kafka broker and prints whether the sent
 * offsets were stored. One KafkaProducer, wrapped in a KafkaCleaningProducer, is shared by the
 * item and role producers, and all of them check offsets with offsetsStored on the UTC clock. Each
 * publish returns a WaitForOffsets that is waited on and printed at once. At the end the four are
 * combined and waited on again with a ten-second limit.
 */
package de.braretix.permission.example;

import com.google.common.collect.ImmutableMap;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer;
import de.braretix.permission.client.kafka.PermissionConfigProducer;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/** Calls each producer of the permission client once against the Kafka broker given as argument (default localhost:9092). */
public final class PermissionClientExample {
    /**
     * Mutable so that main can replace it with the first argument. newConsumer reads it on every
     * call, so it must be set before any consumer is made.
     */
    private static String bootstrapServers = "localhost:9092";

    private PermissionClientExample() {
    }

    /** The config of the item type {@code userGroup}, as a permission client of the people service sends it. */
    static final class ExampleConfigProducer extends PermissionConfigProducer {
        ExampleConfigProducer(Producer<String, String> producer) {
            super(producer);
        }

        @Override
        public ImmutableMap<String, String> getConfig() {
            // One entry per item type: the key is the type name and the value is a JSON object
            // listing the roles that type knows.
            return ImmutableMap.of("userGroup", "{\"roles\":[\"read\",\"manage\",\"member\"]}");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) {
            bootstrapServers = args[0];
        }
        final Clock clock = Clock.systemUTC();
        final PermissionOffsetChecker checker = PermissionClientExample::offsetsStored;
        try (KafkaProducer<String, String> kafkaProducer = new KafkaProducer<>(
                Map.of("bootstrap.servers", bootstrapServers), new StringSerializer(), new StringSerializer())) {
            final KafkaCleaningProducer<String, String> producer = new KafkaCleaningProducer<>(kafkaProducer,
                    PermissionClientExample::newConsumer);
            final PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(producer, checker, clock);
            final SingleRoleAssignmentKafkaProducer singleRoles = new SingleRoleAssignmentKafkaProducer(producer,
                    checker, clock);
            final MultiRoleAssignmentKafkaProducer multiRoles = new MultiRoleAssignmentKafkaProducer(producer,
                    checker, clock);
            // nameUUIDFromBytes derives the id from the bytes of the name, so every run yields the
            // same group id.
            final UUID group = UUID.nameUUIDFromBytes("admins".getBytes());

            // Four publishes: a tenant without parent, the admins group under it with two params,
            // a second group under it, and a tombstone for a deleted group. The combined wait
            // covers the offsets of all four.
            final WaitForOffsets published = new WaitForOffsets(Stream.of(
                    items.publishItem("tenant,acme", Optional.empty()),
                    items.publishItem("userGroup," + group, Optional.of("tenant,acme"), "Admins", "imported"),
                    items.publishItem("userGroup,stale", Optional.of("tenant,acme")),
                    items.publishDeletedItem("userGroup,deleted")));
            System.out.println("publish items and a deletion: offsets stored = " + published.waitForOffsets());

            // Only the admins group is published inside the callback. By the message printed next,
            // userGroup,stale, which was published above and not sent again, is the item that gets
            // a tombstone.
            items.republish("userGroup", () -> items.publishItem("userGroup," + group, Optional.of("tenant,acme")));
            System.out.println("republish userGroup: done, the items of the type not sent again get tombstones");

            // Role.read yields read@userGroup,<uuid>. The replacements below map this role to the
            // member role of the same group or to manage on the tenant.
            final Role reader = Role.read("userGroup," + group);
            final WaitForOffsets added = singleRoles.addRoleReplacement(reader, Role.userGroupRole(group));
            System.out.println("add role replacement: offsets stored = " + added.waitForOffsets());
            final WaitForOffsets deleted = singleRoles.deleteRoleReplacement(reader, Role.manage("tenant,acme"));
            System.out.println("delete role replacement: offsets stored = " + deleted.waitForOffsets());

            final WaitForOffsets replacements = multiRoles.publishRoleReplacements(Map.of(
                    reader, List.of(Role.userGroupRole(group), Role.manage("tenant,acme"))));
            System.out.println("publish role replacements: offsets stored = " + replacements.waitForOffsets());

            new ExampleConfigProducer(kafkaProducer).init();
            // Joins every live thread whose name equals the nested class's name, so the next line
            // runs only once such threads have ended. When there are none, it goes straight on.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(ExampleConfigProducer.class.getName())) {
                    thread.join();
                }
            }
            System.out.println("send config: done");

            // Combining the four earlier waits gives one check per partition. This call gives up
            // after ten seconds and then prints false.
            final boolean all = new WaitForOffsets(Stream.of(published, added, deleted, replacements))
                    .waitForOffsets(Duration.ofSeconds(10));
            System.out.println("wait for the offsets of everything sent: " + all);
        }
    }

    private static KafkaConsumer<String, String> newConsumer() {
        return new KafkaConsumer<>(Map.of("bootstrap.servers", bootstrapServers), new StringDeserializer(),
                new StringDeserializer());
    }

    /** Offsets are reached when the broker holds them: the end offset of each partition lies beyond them. */
    private static boolean offsetsStored(Map<String, Long> offsets, de.braretix.permission.client.util.Deadline deadline) {
        // Keys have the form topic-partition and are split at the last hyphen, so hyphens inside a
        // topic name stay with the topic: t-0 becomes topic t, partition 0.
        final Map<TopicPartition, Long> partitions = offsets.entrySet().stream().collect(Collectors.toMap(
                e -> new TopicPartition(e.getKey().substring(0, e.getKey().lastIndexOf('-')),
                        Integer.parseInt(e.getKey().substring(e.getKey().lastIndexOf('-') + 1))),
                Map.Entry::getValue));
        try (KafkaConsumer<String, String> consumer = newConsumer()) {
            final Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions.keySet());
            System.out.println("  offsets " + offsets + ", end offsets " + endOffsets);
            // The end offset is the offset the next record will get. So offset 5 counts as stored
            // once the end offset is 6 or more.
            return partitions.entrySet().stream().allMatch(e -> endOffsets.get(e.getKey()) > e.getValue());
        }
    }
}
