/*
 * Supplies one transformer for each RxJava type (Flowable, Observable, Single, Completable, Maybe)
 * that moves subscription and upstream work to the io scheduler and delivers signals on the
 * Android main thread. Callers pass the result to compose. Each call builds a new transformer, and
 * no state is shared.
 */
package br.com.evdalor.toolkit.core.components

import io.reactivex.CompletableTransformer
import io.reactivex.FlowableTransformer
import io.reactivex.MaybeTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Class that handles fluent assignment of threads to ReactiveX chains for async behavior
 */
class SchedulersCouplerImpl : SchedulersCoupler {
    /**
     * observeOn moves only the operators and subscriber after compose to the main thread. If the
     * upstream already has its own subscribeOn, the one nearer the source decides the thread.
     */
    override fun <T> convertToAsyncFlowable(): FlowableTransformer<T, T> {
        return FlowableTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
    }

    override fun <T> convertToAsyncObserver(): ObservableTransformer<T, T> {
        return ObservableTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
    }

    override fun <T> convertToAsyncSingle(): SingleTransformer<T, T> {
        return SingleTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
    }

    override fun convertToAsyncCompletable(): CompletableTransformer {
        return CompletableTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
    }

    override fun <T> convertToAsyncMaybe(): MaybeTransformer<T, T> {
        return MaybeTransformer { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
    }
}
