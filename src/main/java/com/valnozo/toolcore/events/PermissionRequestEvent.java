/*
 * Carries an array of permission names; the package-private constructor limits creation to this
 * package.
 */
package com.valnozo.toolcore.events;

/**
 * Requests permissions
 */

public class PermissionRequestEvent {
    public final String[] permissions;

    PermissionRequestEvent(String[] perms) {
        this.permissions = perms;
    }
}
