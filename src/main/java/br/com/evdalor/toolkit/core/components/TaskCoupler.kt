/*
 * Wraps RxJava chains so that actions supplied by a subclass run when a subscriber subscribes and
 * when the chain ends. Callers apply a transformer with compose. doOnStart and doOnFinish are
 * called again for each event, not cached.
 */
package br.com.evdalor.toolkit.core.components

import io.reactivex.CompletableTransformer
import io.reactivex.FlowableTransformer
import io.reactivex.MaybeTransformer
import io.reactivex.ObservableTransformer
import io.reactivex.SingleTransformer
import io.reactivex.functions.Action

/**
 * Transformers that run doOnStart on subscription and doOnFinish when the chain ends
 */
@Suppress("RedundantLambdaArrow")
abstract class TaskCoupler {

    abstract fun doOnStart(): Action

    abstract fun doOnFinish(): Action

    /**
     * doOnTerminate fires on complete or error, before downstream sees that signal, but not on
     * dispose. So a cancelled Flowable or Observable never runs doOnFinish.
     */
    fun <T> flowableChain() = FlowableTransformer<T, T> { upstream ->
        upstream
            .doOnSubscribe { doOnStart().run() }
            .doOnTerminate { doOnFinish().run() }
    }

    fun <T> observableChain() = ObservableTransformer<T, T> { upstream ->
        upstream
            .doOnSubscribe { doOnStart().run() }
            .doOnTerminate { doOnFinish().run() }
    }

    /**
     * doFinally runs once after success, error or dispose, so doOnFinish also runs when a Single,
     * Completable or Maybe is cancelled.
     */
    fun <T> singleChain() = SingleTransformer<T, T> { upstream ->
        upstream
            .doOnSubscribe { doOnStart().run() }
            .doFinally { doOnFinish().run() }
    }

    fun completableChain() = CompletableTransformer { upstream ->
        upstream
            .doOnSubscribe { doOnStart().run() }
            .doFinally { doOnFinish().run() }
    }

    fun <T> maybeChain() = MaybeTransformer<T, T> { upstream ->
        upstream
            .doOnSubscribe { doOnStart().run() }
            .doFinally { doOnFinish().run() }
    }
}
