/*
 * Plain data holder for one user record: every field is public and mutable, and the class has no
 * checks, defaults or behavior of its own.
 */
package com.valnozo.core.tracks.track2.trackBox.user;

public class TBUser {
    public String id;
    public String name;
    public String surname;
    public String email;
    public int type;
    public long lastActivity;
    public String date_insert;
    public String last_login;
    public String password;
    public String token;
    public String session_id;
    public String language_id;
    public String customer_id;
    public String settings;
}
