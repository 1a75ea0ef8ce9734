/*
 * An unchecked wrapper that keeps the failing cause with its message.
 */
package de.braretix.people.exceptions

class RepositoryException(message: String, cause: Throwable) : RuntimeException(message, cause)
