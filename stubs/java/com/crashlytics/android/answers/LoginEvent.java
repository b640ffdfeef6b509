// Stand-in for Answers' LoginEvent (com.crashlytics.android.answers), which no registry serves.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {

    public LoginEvent() {
        super("login");
    }

    public LoginEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }
}
