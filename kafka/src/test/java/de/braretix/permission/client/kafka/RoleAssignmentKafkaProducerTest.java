/*
 * Tests both role-assignment producers against a MockProducer: the keys and values they send, and
 * which existing keys a republish tombstones.
 */
package de.braretix.permission.client.kafka;

import static de.braretix.permission.client.kafka.KafkaMocks.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.MockProducer;
import org.junit.jupiter.api.Test;

class RoleAssignmentKafkaProducerTest {
    private static final Role READ = Role.read("userGroup,1");
    private static final Role MANAGE = Role.manage("tenant,1");
    private final MockProducer<String, String> _kafka = KafkaMocks.producer();

    @Test
    void sendsSingleAndMultiRoleReplacements() {
        final KafkaCleaningProducer<String, String> producer = new KafkaCleaningProducer<>(_kafka, () -> null);
        final SingleRoleAssignmentKafkaProducer single = new SingleRoleAssignmentKafkaProducer(producer,
                (o, d) -> true, Clock.systemUTC());
        final MultiRoleAssignmentKafkaProducer multi = new MultiRoleAssignmentKafkaProducer(producer,
                (o, d) -> true, Clock.systemUTC());

        single.addRoleReplacement(READ, MANAGE);
        single.deleteRoleReplacement(READ, MANAGE);
        // UUID(0, 1) has the fixed string 00000000-0000-0000-0000-000000000001, so the expected
        // JSON can spell it out.
        multi.publishRoleReplacements(Map.of(READ, List.of(MANAGE, Role.userGroupRole(new java.util.UUID(0, 1)))));

        // A single replacement is keyed role;replacement, with value t, or null when deleted. A
        // multi replacement is keyed by the role, with a JSON array of its replacements as value.
        assertEquals(List.of("read@userGroup,1;manage@tenant,1=t", "read@userGroup,1;manage@tenant,1=null",
                "read@userGroup,1=[\"manage@tenant,1\",\"member@userGroup,00000000-0000-0000-0000-000000000001\"]"),
                sent(_kafka));
    }

    @Test
    void republishDeletesTheStaleRolesInScope() {
        final SingleRoleAssignmentKafkaProducer single = new SingleRoleAssignmentKafkaProducer(
                new KafkaCleaningProducer<>(_kafka, () -> KafkaMocks.topic(SingleRoleAssignmentKafkaProducer.TOPIC,
                        "read@userGroup,1;x", "t", "manage@userGroup,2;x", "t", "read@tenant,1;x", "t")),
                (o, d) -> true, Clock.systemUTC());
        // Only keys of userGroup items whose role name is read are in scope. read@userGroup,1;x is
        // tombstoned, while manage@userGroup,2;x and read@tenant,1;x stay.
        single.republishForItemRoles("userGroup", Set.of("read"), () -> { });

        final MultiRoleAssignmentKafkaProducer multi = new MultiRoleAssignmentKafkaProducer(
                new KafkaCleaningProducer<>(_kafka, () -> KafkaMocks.topic(MultiRoleAssignmentKafkaProducer.TOPIC,
                        "read@userGroup,1", "[]", "manage@userGroup,2", "[]", "read@tenant,1", "[]")),
                (o, d) -> true, Clock.systemUTC());
        // Every role of userGroup items is in scope here. read@userGroup,1 is sent again inside
        // the callback and kept, manage@userGroup,2 is tombstoned, and read@tenant,1 stays.
        multi.republishForAllItemRoles("userGroup",
                () -> multi.publishRoleReplacements(Map.of(READ, List.of())));

        assertEquals(List.of("read@userGroup,1;x=null", "read@userGroup,1=[]", "manage@userGroup,2=null"),
                sent(_kafka));
    }
}
