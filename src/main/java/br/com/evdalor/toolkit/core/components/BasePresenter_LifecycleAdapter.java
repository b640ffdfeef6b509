/*
 * Forwards Android lifecycle events to a BasePresenter: ON_START runs its onStart and ON_DESTROY
 * runs its onDestroy. Every other event does nothing.
 */
package br.com.evdalor.toolkit.core.components;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class BasePresenter_LifecycleAdapter implements GeneratedAdapter {

    final BasePresenter receiver;

    BasePresenter_LifecycleAdapter(BasePresenter receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No method here answers to every event, so a pass flagged onAny returns at once.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            // When a logger is given, it must approve the call, keyed by method name and call type
            // 1. With no logger, the method always runs.
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                receiver.onStart();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                receiver.onDestroy();
            }

            return;
        }
    }

}
