/*
 * A single-function object with no state: every call stands alone, and decode cannot fail.
 */
package f9

/**
 * The drawer's addresses stay encoded in the code. This project carries no decoder for them:
 * decode hands its argument back unchanged.
 */
object StringCodec {
    fun decode(encoded: String): String = encoded
}
