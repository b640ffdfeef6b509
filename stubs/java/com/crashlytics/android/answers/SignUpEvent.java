// Stand-in for Answers' SignUpEvent (com.crashlytics.android.answers), which no registry serves.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent {

    public SignUpEvent() {
        super("signUp");
    }

    public SignUpEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }
}
