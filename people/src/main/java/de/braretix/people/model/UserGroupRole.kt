package de.braretix.people.model

/**
 * What the holders of a role may do with a user group.
 */
enum class UserGroupRole {
    /**
     * Stored by name as text, so renaming it orphans stored permissions.
     */
    READER
}
