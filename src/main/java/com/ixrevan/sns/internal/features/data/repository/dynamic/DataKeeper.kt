/*
 * Caches one value in a StateFlow and reloads it through the supplied updater on demand. The
 * readers getAsResult, getOrThrow and refreshIfEmpty call refresh when a reload is forced or no
 * value is held. refresh starts a new update coroutine in the given scope and dispatcher only when
 * none is pending, and every caller suspends until that job ends. The job writes success or
 * failure into the shared state, while update and clear overwrite that state directly.
 */
package com.ixrevan.sns.internal.features.data.repository.dynamic

import com.ixrevan.sns.core.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DataKeeper<T: Any, P>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val updater: suspend (params: P?, currentData: T?) -> T,
    private val tag: String,
) {

    private var updateJob: Job? = null
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<DataState<T>>(DataState.EmptyState())
    val state: StateFlow<DataState<T>> = mutableState

    suspend fun getAsResult(reload: Boolean, params: P? = null): DataState<T> {
        val cachedData = state.value
        if (reload || !cachedData.hasValue()) {
            Logger.d(tag, "DataKeeper ${tag} getAsResult, need to refresh, force=$reload")
            refresh(params)
            // After refresh returns, first() yields the current state at once, and that state may
            // be a failure.
            return state.first()
        }
        return cachedData
    }

    suspend fun getOrThrow(reload: Boolean, params: P? = null): T {
        val cachedData = state.value.valueOrNull()
        return if (reload || cachedData == null) {
            Logger.d(tag, "DataKeeper ${tag} getOrThrow, need to refresh, force=$reload")
            refresh(params)
            state.first().getOrThrow()
        } else cachedData
    }

    suspend fun refresh(params: P? = null) {
        // Only one update job runs at a time; other callers wait for it to finish.
        mutex.withLock {
            // A null or completed job leads to a new launch. An active job, or one that is
            // cancelling (neither active nor completed), is joined instead. In that case the
            // params of the joining caller are not used.
            val needToStartNewUpdateJob = updateJob?.isActive != true && updateJob?.isCompleted != false

            if (needToStartNewUpdateJob) {
                Logger.d(tag, "DataKeeper ${tag} Updating ...")
                updateJob = refreshInternal(params)
            } else {
                Logger.d(tag, "DataKeeper ${tag} refresh: waiting for existing update job to finish")
            }
        }
        // Joining outside the lock lets other callers enter, find the same job and wait on it too.
        updateJob?.join()
    }

    fun update(value: T) {
        Logger.d(tag, "DataKeeper ${tag} Update")
        mutableState.value = DataState.success(value)
    }

    fun refreshInternal(params: P?) = scope.launch(dispatcher) {
        // Read before the updater runs, so that a failure still keeps the previous value.
        val oldValue = state.value.valueOrNull()
        try {
            val data = updater(params, oldValue)
            mutableState.value = DataState.success(data)
            Logger.d(tag, "DataKeeper ${tag} Updated")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the job instead of being stored as a failure.
            throw e
        } catch (e: Throwable) {
            Logger.e(tag, "DataKeeper ${tag} Updating failed: ${e.message}")
            mutableState.value = DataState.failure(oldValue, e)
        }
    }

    suspend fun refreshIfEmpty() {
        if (!state.value.hasValue()) {
            Logger.d(tag, "DataKeeper ${tag} refreshIfEmpty, refreshing")
            refresh()
        } else {
            Logger.d(tag, "DataKeeper ${tag} refreshIfEmpty, no need to refresh")
        }
    }

    fun clear() {
        Logger.d(tag, "DataKeeper ${tag} Cleared")
        mutableState.value = DataState.EmptyState()
    }


}
