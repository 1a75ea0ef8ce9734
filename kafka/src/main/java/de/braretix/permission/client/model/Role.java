/*
 * Wraps one role string, whose factories prefix the item with read@, manage@ or member@userGroup,.
 * Jackson writes a role as that bare string and reads it back through create, which takes any text
 * unchanged.
 */
package de.braretix.permission.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** A role on an item, written as {@code <name>@<itemType>,<id>}. */
@ParametersAreNonnullByDefault
public final class Role {
    private final String _role;

    private Role(String role) {
        _role = role;
    }

    @JsonCreator
    @Nonnull
    public static Role create(String role) {
        return new Role(role);
    }

    @Nonnull
    public static Role read(String item) {
        return new Role("read@" + item);
    }

    @Nonnull
    public static Role manage(String item) {
        return new Role("manage@" + item);
    }

    @Nonnull
    public static Role exportApp(CoreApp app, UUID tenant) {
        // For PEOPLE and tenant t this builds export_people@tenant,t. Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return new Role("export_" + app.name().toLowerCase(Locale.ROOT) + "@tenant," + tenant);
    }

    @Nonnull
    public static Role userGroupRole(UUID group) {
        return new Role("member@userGroup," + group);
    }

    @JsonValue
    @Nonnull
    public String asString() {
        return _role;
    }

    @Override
    public String toString() {
        return _role;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the string, so a role made by create and one made by a
        // factory with the same text are equal.
        return o instanceof Role && ((Role) o)._role.equals(_role);
    }

    @Override
    public int hashCode() {
        return _role.hashCode();
    }
}
