/*
 * Outcome of CountdownDialog's delayed check: exactly one of the two runs for each countdown.
 */
package h9

interface CountdownListener {
    fun onRetry()

    fun onSuccess()
}
