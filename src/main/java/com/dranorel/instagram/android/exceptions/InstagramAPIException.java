/*
 * Checked exception for API failures that can carry a message, and callers must catch or declare
 * it.
 */
package com.dranorel.instagram.android.exceptions;

public class InstagramAPIException extends Exception {

    private static final long serialVersionUID = -9164298912557622493L;

    public InstagramAPIException () {}

    public InstagramAPIException(String s) {
        super(s);
    }

}
