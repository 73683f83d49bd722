/*
 * Contract for an object a chosen select clause resumes with its result.
 */
package app.continuation

import kotlin.coroutines.CoroutineContext

interface Resumable<in T : Any> {
    fun setResult(result: Any?)

    fun tryResume(clauseObject: Any?, result: Any?): Boolean

    fun getContext(): CoroutineContext?
}
