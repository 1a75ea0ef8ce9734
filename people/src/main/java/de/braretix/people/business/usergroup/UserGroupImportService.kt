/*
 * Imports user groups and their memberships from two Kafka topics into the repository and
 * UserGroupService. A group record with a value creates or renames the group, and a record with a
 * null value deletes it. A membership batch is first reduced to one record per membership. Any
 * group an added member refers to is created as a "notYetImported" placeholder if it is missing,
 * and only then are the members saved or removed. When the real group record arrives later,
 * importUserGroup fills in the placeholder's tenant and name and publishes the group at that
 * point.
 */
package de.braretix.people.business.usergroup

import com.google.common.annotations.VisibleForTesting
import com.google.common.collect.ImmutableMap
import de.braretix.people.business.usergroup.model.IsMember
import de.braretix.people.business.usergroup.model.Membership
import de.braretix.people.business.usergroup.model.UserGroupImportModel
import de.braretix.people.business.usergroup.model.UserGroupKafkaModel
import de.braretix.people.model.UserGroupId
import de.braretix.people.model.UserGroupRole
import de.braretix.people.persistence.UserGroupRepository
import de.braretix.people.persistence.model.DbUserGroup
import de.braretix.people.utils.filterAndLogDeserializationErrors
import de.braretix.people.utils.getDefaultSize
import de.braretix.permission.client.model.Role
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import java.util.LinkedHashSet

@Service
class UserGroupImportService internal constructor(
    private val userGroupService: UserGroupService,
    private val userGroupRepository: UserGroupRepository
) {
    @KafkaListener(
        id = USER_GROUP_LISTENER_ID,
        containerFactory = "userGroupImportConsumerFactory",
        topics = [USER_GROUP_TOPIC],
        idIsGroup = false
    )
    /**
     * Processes only the records that filterAndLogDeserializationErrors lets through, in the order
     * it returns them. The key is asserted non-null only on the delete path.
     */
    internal fun onUserGroupImported(
        records: ConsumerRecords<UserGroupId, UserGroupKafkaModel?>
    ) {
        for (record in filterAndLogDeserializationErrors(records)) {
            val userGroupId = record.key()
            val userGroup = record.value()
            if (userGroup != null) {
                LOG.info("Importing user groups")
                val name = userGroup.name
                importUserGroup(
                    UserGroupImportModel(
                        userGroupId,
                        abbreviate(name, MAX_GROUP_NAME_LENGTH),
                        userGroup.tenantId,
                        userGroup.importMethod
                    )
                )
            } else {
                LOG.info("Deleting user groups")
                userGroupService.deleteUserGroup(userGroupId!!)
            }
        }
    }

    @KafkaListener(
        id = USER_GROUP_MEMBER_LISTENER_ID,
        containerFactory = "userGroupMemberImportConsumerFactory",
        topics = [USER_GROUP_MEMBER_TOPIC],
        idIsGroup = false
    )
    internal fun onUserGroupMemberImported(
        records: ConsumerRecords<Membership, IsMember>
    ) {
        // the last record per membership wins
        val importedGroupMembers = filterAndLogDeserializationErrors(records)
            .associateBy { it.key().membership }
        // first holds the records with a value, which are memberships to add. second holds the
        // records with a null value, which are memberships to remove. Only the keys are kept for
        // each.
        val addedPartitions = importedGroupMembers.values
            .partition { it.value() != null }
        val membersToSave = addedPartitions.first.map { it.key() }
        val membersToDelete = addedPartitions.second.map { it.key() }

        LOG.info("Importing user groups members: addMembers " + membersToSave
            .map { it.membership } + ", deleteMembers " + membersToDelete
            .map { it.membership })


        // The LinkedHashSet removes duplicate group ids and keeps them in first-seen order, so
        // each group is looked up once even when it has many new members.
        val userGroupIds = membersToSave.mapTo(LinkedHashSet(getDefaultSize(membersToSave))) { it.userGroupId }
        // Only groups of added members are checked here, which ensures each one exists, at least
        // as a placeholder, before updateMembers runs. Groups of removed members are not checked.
        for (userGroupId in userGroupIds) {
            val userGroup = userGroupService.findUserGroup(userGroupId)
            if (!userGroup.isPresent) {
                val missingUserGroup = UserGroupImportModel.createNotYetImported(userGroupId)
                importUserGroup(missingUserGroup)
            }
        }

        userGroupService.updateMembers(membersToSave, membersToDelete)
        LOG.info("Import done")
    }

    @VisibleForTesting
    internal fun importUserGroup(userGroupImportModel: UserGroupImportModel) {
        val userGroupId = userGroupImportModel.userGroupId
        // Every published group gets this single default entry, which gives the group's own role
        // the READER permission.
        var defaultPermissions =
            ImmutableMap.of<Role, UserGroupRole>(Role.userGroupRole(userGroupId.id), UserGroupRole.READER)

        val userGroup = userGroupRepository.findById(userGroupId.id).orElse(null)

        if (userGroup == null) {
            userGroupRepository.save(toDbUserGroup(userGroupImportModel))
            // A placeholder is saved without being published. It is published later, in the branch
            // below, once its real record is imported.
            if (userGroupImportModel.name != "notYetImported") {
                userGroupService.publishUserGroup(userGroupId, defaultPermissions)
            }
        } else if (userGroup.name == "notYetImported") {
            userGroupRepository.save(
                userGroup.copy(
                    tenantId = userGroupImportModel.tenantId.id,
                    name = userGroupImportModel.name
                )
            )
            userGroupService.publishUserGroup(userGroupId, defaultPermissions)

        } else {
            // For an existing real group, only the name from the record is applied. Its tenantId
            // and importMethod are ignored here.
            userGroupService.renameUserGroup(userGroupId, userGroupImportModel.name)
        }
    }

    companion object {
        const val USER_GROUP_TOPIC: String = "just.people.import.userGroup"
        const val USER_GROUP_MEMBER_TOPIC: String = "just.people.import.userGroupMembers"
        private const val USER_GROUP_LISTENER_ID = "userGroupImportConsumer"
        private const val USER_GROUP_MEMBER_LISTENER_ID = "userGroupMemberImportConsumer"
        private const val MAX_GROUP_NAME_LENGTH = 255
        private val LOG: Logger = LoggerFactory.getLogger(UserGroupImportService::class.java)

        /**
         * Maps the import model's id, tenant id, name and import method onto a new row. The
         * remaining constructor arguments are fixed.
         */
        private fun toDbUserGroup(userGroupImportModel: UserGroupImportModel): DbUserGroup {
            return DbUserGroup(
                userGroupImportModel.userGroupId.id,
                userGroupImportModel.tenantId.id,
                userGroupImportModel.name,
                null,
                false,
                true,
                userGroupImportModel.importMethod
            )
        }

        /**
         * Cuts by character count: a value of length 256 with maxLength 255 keeps indices 0 to
         * 254, and any value of length up to 255 is returned unchanged.
         */
        private fun abbreviate(value: String, maxLength: Int): String {
            if (value.length > maxLength) {
                return value.substring(0, maxLength)
            }
            return value
        }
    }
}
