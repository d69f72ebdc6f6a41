/*
 * Writes any throwable to the Android log at error level, under the tag ErrorLogger and with its
 * stack trace.
 */
package ra

import android.util.Log

object ErrorLogger {
    fun report(error: Throwable) {
        Log.e("ErrorLogger", error.toString(), error)
    }
}
