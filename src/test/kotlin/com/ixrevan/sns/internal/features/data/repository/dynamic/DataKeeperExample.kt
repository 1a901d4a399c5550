/*
 * Drives a DataKeeper with a counter updater that adds the step (1 when none is passed) to the
 * held value (0 when none), and prints what each read, reload, failure, update, clear and
 * refreshIfEmpty leaves behind. Going by DataKeeperTest, the first read gives 0 + 1 = 1 and the
 * reload with params 5 gives 1 + 5 = 6.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: a DataKeeper over a counter that fails once, printing each state it shows.
 * Run it with `mvn -q test -Dtest=DataKeeperExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DataKeeperExample {
    @Test
    fun run() = runBlocking {
        // Read by the updater on every run, so flipping it between calls decides whether the next
        // update fails.
        var failNext = false
        val keeper = DataKeeper<Int, Int>(this, Dispatchers.Default, { step, current ->
            if (failNext) error("counter offline")
            (current ?: 0) + (step ?: 1)
        }, "example")

        println("first read, loads:    " + keeper.getAsResult(reload = false))
        println("second read, cached:  " + keeper.getAsResult(reload = false))
        println("reload with params 5: " + keeper.getAsResult(reload = true, params = 5))
        failNext = true
        println("failing reload:       " + keeper.getAsResult(reload = true))
        try {
            // `error(...)` throws IllegalStateException, which is why the catch below names that
            // type.
            keeper.getOrThrow(reload = true)
        } catch (e: IllegalStateException) {
            println("getOrThrow throws:    " + e)
        }
        failNext = false
        keeper.update(100)
        println("update(100):          " + keeper.state.value)
        keeper.clear()
        println("clear():              " + keeper.state.value)
        keeper.refreshIfEmpty()
        println("refreshIfEmpty():     " + keeper.state.value)
    }
}
