/*
 * Puts a task on the object's task queue that ends only when the returned source completes, so
 * every fetch or save queued after it waits; setResult(null) lets them run.
 */
package com.parse;

import bolts.TaskCompletionSource;

/** Holds the operations queued on a Parse object, as a slow network would, until the test lets them go. */
public final class QueueHold {
    private QueueHold() {}

    /** Fetches and saves of the object queued after this call wait until the returned source completes. */
    public static TaskCompletionSource<Void> hold(ParseObject object) {
        TaskCompletionSource<Void> held = new TaskCompletionSource<>();
        // toAwait is the work queued before; the hold task waits for it first, then for held.
        object.taskQueue.enqueue(toAwait -> toAwait.continueWithTask(ignored -> held.getTask()));
        return held;
    }
}
