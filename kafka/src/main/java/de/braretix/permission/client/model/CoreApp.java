package de.braretix.permission.client.model;

/** The core apps whose permissions are granted by app roles. */
public enum CoreApp {
    /**
     * The lowercased name is part of export roles: PEOPLE gives "export_people@tenant,<id>".
     */
    PEOPLE
}
