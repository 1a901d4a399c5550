/*
 * Checks DataKeeper against its updater: reads load once and then answer from the cache, a failure
 * keeps the last good value beside the error, concurrent reloads share one update, and
 * refreshIfEmpty runs only when nothing is held. Each test counts and inspects the updater's runs
 * through the shared `runs` list.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataKeeperTest {
    /** What the updater was handed, a pair of params and current data per run. */
    private val runs = mutableListOf<Pair<Int?, String?>>()

    /**
     * Builds a keeper whose updater records each (params, current) pair before delegating; by
     * default it answers "v" plus the params, so params 3 gives "v3".
     */
    private fun CoroutineScope.keeper(update: suspend (Int?, String?) -> String = { p, _ -> "v$p" }) =
        DataKeeper<String, Int>(this, Dispatchers.Default, { p, current ->
            synchronized(runs) { runs += p to current }
            update(p, current)
        }, "test")

    @Test
    fun readsLoadOnceThenAnswerFromCacheUntilReload() = runBlocking {
        val keeper = keeper()
        assertEquals(DataState.success("v1"), keeper.getAsResult(reload = false, params = 1))
        assertEquals("v1", keeper.getOrThrow(reload = false, params = 2))
        // A single recorded run means the read with params 2 came from the cache and returned "v1"
        // rather than "v2".
        assertEquals(listOf(1 to null), runs)
        assertEquals("v3", keeper.getOrThrow(reload = true, params = 3))
        // A reload hands the updater the held "v1" as its current data.
        assertEquals(3 to "v1", runs.last())
    }

    @Test
    fun failureKeepsLastValueBesideTheError() = runBlocking {
        val failure = IllegalStateException("down")
        var fail = false
        val keeper = keeper { p, _ -> if (fail) throw failure else "v$p" }
        keeper.refresh(1)
        fail = true
        val state = keeper.getAsResult(reload = true)
        assertEquals("v1", state.valueOrNull())
        assertTrue(state.hasValue())
        // assertSame shows that the updater's own exception is rethrown, not a wrapper.
        assertSame(failure, assertThrows(IllegalStateException::class.java) { state.getOrThrow() })
        assertSame(failure, assertThrows(IllegalStateException::class.java) {
            runBlocking { keeper.getOrThrow(reload = true) }
        })
    }

    @Test
    fun concurrentRefreshesShareOneUpdate() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val keeper = keeper { p, _ -> gate.await(); "v$p" }
        val first = async { keeper.getOrThrow(reload = true, params = 1) }
        val second = async { keeper.getOrThrow(reload = true, params = 2) }
        // Lets both async reloads start while the gate is still shut, so the second one joins the
        // first's pending update; both get "v1", and params 2 never reaches the updater.
        yield()
        gate.complete(Unit)
        assertEquals("v1", first.await())
        assertEquals("v1", second.await())
        assertEquals(1, runs.size)
    }

    @Test
    fun refreshIfEmptyRunsOnlyWhenNothingIsHeld() = runBlocking {
        val keeper = keeper()
        keeper.update("set")
        keeper.refreshIfEmpty()
        assertEquals(DataState.success("set"), keeper.state.value)
        assertTrue(runs.isEmpty())
        keeper.clear()
        assertTrue(keeper.state.value is DataState.EmptyState)
        assertThrows(NoSuchElementException::class.java) { keeper.state.value.getOrThrow() }
        keeper.refreshIfEmpty()
        // "vnull" shows that refreshIfEmpty passes null params to the updater.
        assertEquals(DataState.success("vnull"), keeper.state.value)
        assertEquals(1, runs.size)
    }
}
