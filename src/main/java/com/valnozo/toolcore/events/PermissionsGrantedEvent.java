/*
 * Carries an array of permission names, keeping the caller's array rather than a copy.
 */
package com.valnozo.toolcore.events;

/**
 * Permissions Granted
 */

public class PermissionsGrantedEvent {
    public final String[] permissions;

    public PermissionsGrantedEvent(String[] perms) {
        this.permissions = perms;
    }
}
