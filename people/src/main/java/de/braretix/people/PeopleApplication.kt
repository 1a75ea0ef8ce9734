/*
 * Starts the Spring Boot application and passes the command-line arguments on to runApplication.
 */
package de.braretix.people

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class PeopleApplication

fun main(args: Array<String>) {
    runApplication<PeopleApplication>(*args)
}
