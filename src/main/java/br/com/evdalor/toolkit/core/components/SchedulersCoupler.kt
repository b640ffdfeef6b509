/*
 * Declares one type-preserving transformer for each ReactiveX stream type, applied with compose,
 * so callers depend on this interface and the implementation picks the threads. ComponentsTest
 * shows SchedulersCouplerImpl doing the work on an io thread and delivering the result on the main
 * thread.
 */
package br.com.evdalor.toolkit.core.components

import io.reactivex.CompletableTransformer
import io.reactivex.FlowableTransformer
import io.reactivex.MaybeTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer

/**
 * Contract for the transformers that move a ReactiveX chain off the calling thread.
 *
 * Use-case
 *
 * single.compose(schedulersCoupler.convertToAsyncSingle())
 *
 * @see SchedulersCouplerImpl
 */
interface SchedulersCoupler {

    fun <T> convertToAsyncFlowable(): FlowableTransformer<T, T>

    fun <T> convertToAsyncObserver(): ObservableTransformer<T, T>

    fun <T> convertToAsyncSingle(): SingleTransformer<T, T>

    /**
     * It has no type parameter because a Completable carries no value, only completion or an
     * error.
     */
    fun convertToAsyncCompletable(): CompletableTransformer

    fun <T> convertToAsyncMaybe(): MaybeTransformer<T, T>
}
