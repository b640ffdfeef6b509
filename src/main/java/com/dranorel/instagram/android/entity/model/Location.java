package com.dranorel.instagram.android.entity.model;

/**
 * A place, as answered by the locations endpoints. No field of it is read yet, so Gson fills none.
 */
public class Location {
}
