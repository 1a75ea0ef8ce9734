package de.braretix.people.model

/**
 * The configured attributes of a profile by name.
 */
class DynamicProfileFields(val fields: Map<String, List<String>>)
