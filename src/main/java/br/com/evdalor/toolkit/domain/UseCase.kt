package br.com.evdalor.toolkit.domain

/**
 * Default interface for contract based use cases
 */
interface UseCase<out T> {
    /**
     * Runs a certain operation and, optionally, returns an object
     */
    fun run() : T

}
