package com.dranorel.instagram.android.entity.model;

/**
 * A photo or video; MediaEntity and Video extend it. No field of it is read yet, so Gson fills none.
 */
public class Media {
}
