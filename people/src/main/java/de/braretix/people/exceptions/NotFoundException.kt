/*
 * Spring answers 404 for this exception, and its message puts the id after a colon.
 */
package de.braretix.people.exceptions

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.NOT_FOUND)
class NotFoundException(message: String, val id: String) : RuntimeException("$message: $id")
