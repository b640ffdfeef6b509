package com.dranorel.instagram.android.entity.model;

/**
 * The author of a comment. No field of it is read yet, so Gson fills none.
 */
public class From {
}
