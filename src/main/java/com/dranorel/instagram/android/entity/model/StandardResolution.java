package com.dranorel.instagram.android.entity.model;

/**
 * The standard resolution version of a video. No field of it is read yet, so Gson fills none.
 */
public class StandardResolution {
}
