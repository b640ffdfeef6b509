// Stand-in for TrueTime's TrueTimeRx (com.instacart.library.truetime), which no registry serves:
// the time is the device clock; no time server is asked.
package com.instacart.library.truetime;

import java.util.Date;

import io.reactivex.Flowable;

public class TrueTimeRx {

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    /** Emits the device clock's current time; ntpHost is not contacted. */
    public Flowable<Date> initializeRx(String ntpHost) {
        return Flowable.fromCallable(TrueTimeRx::now);
    }

    public static Date now() {
        // Device time even before initializeRx, where TrueTime throws when not yet initialized.
        return new Date();
    }
}
