package com.lorvetor.tappandroid;

import com.parse.ParseReset;
import org.junit.After;

/** Base of the app's tests: each test gets a freshly created App, as a new process would. */
public abstract class AppTest {
    @After
    public void resetProcessState() {
        ParseReset.reset();
    }
}
