package com.dranorel.instagram.android.entity.model;

/**
 * A user, as listed among follows and in photos. No field of it is read yet, so Gson fills none.
 */
public class User {
}
