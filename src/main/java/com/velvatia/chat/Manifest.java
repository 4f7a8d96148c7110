/*
 * Holds one permission name string as a constant in a nested permission class.
 */
package com.velvatia.chat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "vi.velvatia.chat.permission.C2D_MESSAGE";
    }
}
