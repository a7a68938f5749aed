// Stand-in for Google Play services' Person (not served here): the person of a device account,
// with an id hashed from the account name and names from its part before '@'.
package com.google.android.gms.plus.model.people;

import java.util.UUID;

public class Person {

    public static class Name {

        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        /**
         * Null when the name has no '.'.
         */
        public String getFamilyName() {
            return familyName;
        }
    }

    private final String id;
    private final String displayName;
    private final Name name;

    /**
     * "ann.lee@example.com" gives given name "ann", family name "lee" and display name "ann.lee".
     */
    public Person(String accountName) {
        // The id comes from the account name alone (name UUID's high bits, sign cleared), unlike
        // Play services, where it is the profile's own id.
        id = Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes()).getMostSignificantBits()
                & Long.MAX_VALUE);
        int at = accountName.indexOf('@');
        displayName = at < 0 ? accountName : accountName.substring(0, at);
        int dot = displayName.indexOf('.');
        name = dot < 0 ? new Name(displayName, null)
                : new Name(displayName.substring(0, dot), displayName.substring(dot + 1));
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
