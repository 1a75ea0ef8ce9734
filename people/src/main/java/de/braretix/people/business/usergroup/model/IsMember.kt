package de.braretix.people.business.usergroup.model

/**
 * The value of a membership on the import topic `just.people.import.userGroupMembers` (JSON `{}`); a tombstone
 * ends the membership.
 */
class IsMember
