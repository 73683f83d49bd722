/*
 * Runs the state machine of a select without locks: the state field holds a SelectStates marker
 * (registering, completed or cancelled), a list of clause objects, an o_2 value or the chosen
 * Clause. Each clause attempt goes through trySelect, reached from tryResume and tryResolve. d,
 * also reached through invoke, moves any state except completed to cancelled and then disposes the
 * registered clauses. The winning value is kept in result.
 */
package app.continuation

import b7.f1_2
import b7.f3_2
import b7.m_2
import b7.o_2

import g7.e0_2

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

import kotlin.coroutines.CoroutineContext

/**
 * Tracks the state of a select and resumes the waiting continuation with the chosen clause.
 */
open class SelectContinuation<R : Any> : m_2(), Resumable<R>, f3_2 {
    private var context: CoroutineContext? = null

    /**
     * Registered clauses, reset to `null` once the selection is cancelled.
     */
    private var clauses: List<Clause>? = null

    /**
     * Segment and index handed over through [b].
     */
    private var segment: Any? = null
    private var segmentIndex: Int = 0

    /**
     * Value delivered by the winning clause. It is cleared again when the resume after the switch
     * fails, and set to SelectStates.noResult() on cancellation.
     */
    private var result: Any? = null
    /**
     * Read and swapped only through stateUpdater, so every transition in trySelect and d is a
     * compare-and-set. The field must stay volatile and keep this name, or newUpdater fails when
     * the class loads.
     */
    @Volatile
    private var state: Any? = null

    /**
     * Matches by identity, not equals. Gives null only while clauses is null, as after
     * cancellation, and throws if the registered clauses lack the object.
     */
    private fun findClause(clauseObject: Any?): Clause? =
        clauses?.run {
            firstOrNull { it.clauseObject === clauseObject }
                ?: error("Clause with object $clauseObject is not found")
        }

    /**
     * Tries to atomically change the state to the resumed one.
     * @return one of the [TRY_SELECT_*][TRY_SELECT_SUCCESSFUL] constants.
     */
    private fun trySelect(clauseObject: Any?, result: Any?): Int {
        select_state@ while (true) { // lock-free loop
            val state = stateUpdater.get(this) // atomic read
            when {
                // This is the only state that can succeed. The clause's cancellation handler is
                // built first, then the state is swapped to that clause, so any later attempt sees
                // a Clause and fails.
                state is o_2 -> {
                    val clause = findClause(clauseObject) ?: continue@select_state
                    val token = clause.onCancellation(this, result)
                    if (stateUpdater.compareAndSet(this, state, clause)) {
                        // result is set before SelectStates.tryResume runs, so it is already in
                        // place if that call succeeds. If the call fails, result is cleared and
                        // DISPOSED is returned, while the state stays on the clause.
                        this.result = result
                        if (SelectStates.tryResume(state as o_2, token)) {
                            return TRY_SELECT_SUCCESSFUL
                        }
                        this.result = null
                        return TRY_SELECT_DISPOSED
                    }
                }
                state == SelectStates.stateCompleted() || state is SelectContinuation<*>.Clause -> return TRY_SELECT_FAIL
                state == SelectStates.stateCancelled() -> return TRY_SELECT_DISPOSED
                // While clauses are still registering, attempts are queued instead of chosen.
                // Registering plus A becomes [A], then B makes [A, B], and each returns REREGISTER
                // (1). A lost compare-and-set retries the loop.
                state == SelectStates.stateRegistering() -> if (stateUpdater.compareAndSet(this, state, listOf(clauseObject))) return TRY_SELECT_REREGISTER
                state is List<*> -> if (stateUpdater.compareAndSet(this, state, state + clauseObject)) return TRY_SELECT_REREGISTER
                else -> error("Unexpected state: $state")
            }
        }
    }

    override fun setResult(result: Any?) {
        this.result = result
    }

    // Remembers the segment and index this instance waits in.
    override fun b(segment: e0_2<*>, index: Int) {
        this.segment = segment
        this.segmentIndex = index
    }

    /**
     * True only for TRY_SELECT_SUCCESSFUL; reregister, disposed and fail all give false.
     */
    override fun tryResume(clauseObject: Any?, result: Any?): Boolean =
            trySelect(clauseObject, result) == TRY_SELECT_SUCCESSFUL


    fun tryResolve(clauseObject: Any?, result: Any?): TrySelectResult =
            SelectStates.toTrySelectResult(trySelect(clauseObject, result))

    override fun invoke(cause: Throwable?) {
        d(cause)
    }

    /**
     * Spins until the state becomes cancelled, unless it is already completed, in which case
     * nothing is disposed. A state holding a chosen Clause is still overwritten with cancelled.
     */
    override fun d(cause: Throwable?) {
        while (true) {
            val state = stateUpdater.get(this)
            if (state === SelectStates.stateCompleted()) return // already complete
            if (stateUpdater.compareAndSet(this, state, SelectStates.stateCancelled())) break
        }
        // If clauses is already null, only the state change happens.
        val clauses = this.clauses ?: return
        clauses.forEach { it.dispose() }
        result = SelectStates.noResult()
        this.clauses = null
    }

    override fun getContext(): CoroutineContext? = context

    inner class Clause (
        @JvmField val clauseObject: Any,
        private val data: Any?,
        @JvmField val onCancellationFactory: ((Resumable<*>, Any?, Any?) -> (Throwable) -> Unit)?
    ) {
        /**
         * Null when no factory was given; otherwise the factory receives the resumable, this
         * clause's data and the result.
         */
        fun onCancellation(resumable: Resumable<*>, result: Any?): ((Throwable) -> Unit)? =
            onCancellationFactory?.let { it(resumable, data, result) }

        @JvmField var handle: Any? = null

        @JvmField var index: Int = 0

        /**
         * Releases the handle according to its type; a null handle or one of any other type is
         * ignored.
         */
        fun dispose() {
            val handle = handle
            when (handle) {
                is e0_2<*> -> handle.o(index, null, getContext())
                is f1_2 -> handle.d()
            }
        }
    }

    companion object {
        private const val TRY_SELECT_SUCCESSFUL = 0
        private const val TRY_SELECT_REREGISTER = 1
        private const val TRY_SELECT_DISPOSED = 2
        private const val TRY_SELECT_FAIL = 3

        private val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(SelectContinuation::class.java, Any::class.java, "state")
    }
}
