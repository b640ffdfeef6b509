// Stand-in for Answers (com.crashlytics.android.answers), which no registry serves: keeps every
// logged event in memory, in order, instead of sending it.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<AnswersEvent> events = Collections.synchronizedList(new ArrayList<AnswersEvent>());

    /**
     * Always this instance, even without Fabric.with; the real one comes from Fabric.getKit.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }

    public void logLogin(LoginEvent event) {
        events.add(event);
    }

    public void logSignUp(SignUpEvent event) {
        events.add(event);
    }

    /** The events logged so far, oldest first. */
    public List<AnswersEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
