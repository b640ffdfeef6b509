package br.com.evdalor.toolkit.core.components

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base class for Presenters that provides its subclasses the possibility to extend disposable management capability
 *
 * For more information about the scheduler mechanisms look at SchedulersCouplerImpl.
 *
 * @see SchedulersCouplerImpl
 */
abstract class BasePresenter(lifecycle: Lifecycle) : LifecycleObserver {

    // Created before registering, since addObserver may dispatch ON_START right away
    private var disposables: CompositeDisposable = CompositeDisposable()

    init {
        lifecycle.addObserver(this)
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun onStart() {
        // clear() in onDestroy never sets isDisposed, so this branch does not run after a destroy.
        if (disposables.isDisposed) disposables = CompositeDisposable()
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun onDestroy() {
        // Disposes every added subscription but leaves the container open, so later additions are
        // still accepted.
        disposables.clear()
    }

    /**
     * Returns false, and disposes the argument, if the container is already disposed.
     */
    fun addDisposable(disposable: Disposable): Boolean {
        return this.disposables.add(disposable)
    }
}
