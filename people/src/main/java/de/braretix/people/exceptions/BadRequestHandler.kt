package de.braretix.people.exceptions

import org.springframework.http.HttpStatus
import org.springframework.http.ProblemDetail
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * The service's own checks throw [IllegalArgumentException] on a caller's mistake: it answers 400.
 */
@RestControllerAdvice
class BadRequestHandler {

    /**
     * The exception's message becomes the problem's detail, so the caller sees it as it is.
     */
    @ExceptionHandler(IllegalArgumentException::class)
    fun badRequest(e: IllegalArgumentException): ProblemDetail =
        ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, e.message)
}
