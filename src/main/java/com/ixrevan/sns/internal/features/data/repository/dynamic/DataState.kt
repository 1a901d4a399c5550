package com.ixrevan.sns.internal.features.data.repository.dynamic

/** What a [DataKeeper] holds: nothing yet, a value, or an error beside the last good value. */
internal sealed class DataState<T : Any> {
    class EmptyState<T : Any> : DataState<T>() {
        override fun toString() = "EmptyState"
    }

    data class Success<T : Any>(val value: T) : DataState<T>()

    data class Failure<T : Any>(val lastValue: T?, val error: Throwable) : DataState<T>()

    /** True when a value is held, a failure's last good value included. */
    fun hasValue(): Boolean = valueOrNull() != null

    fun valueOrNull(): T? = when (this) {
        is Success -> value
        is Failure -> lastValue
        is EmptyState -> null
    }

    /** The value of a success; a failure throws its error, and the empty state throws too. */
    fun getOrThrow(): T = when (this) {
        is Success -> value
        is Failure -> throw error
        is EmptyState -> throw NoSuchElementException("DataState is empty")
    }

    companion object {
        fun <T : Any> success(value: T): DataState<T> = Success(value)

        fun <T : Any> failure(lastValue: T?, error: Throwable): DataState<T> = Failure(lastValue, error)
    }
}
