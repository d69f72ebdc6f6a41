/*
 * Receives the tapped language's code and display name from ConfirmDialog after the dialog has
 * dismissed.
 */
package h9

interface LangSelectListener {
    fun onSelected(langCode: String, langName: String)
}
