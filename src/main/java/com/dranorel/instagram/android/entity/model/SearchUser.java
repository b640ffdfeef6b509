package com.dranorel.instagram.android.entity.model;

/**
 * A user found by a search. No field of it is read yet, so Gson fills none.
 */
public class SearchUser {
}
