/*
 * Builds a small dialog in code around one vertical column. The column holds a heading, then, for
 * the Lang type, one tappable row per language, then any buttons the caller appends with
 * addButton, in the order of the calls.
 */
package h9

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valtavo.turbo.fast.R

/** DC asks whether to disconnect; Lang lists the languages and hands the tapped one to the listener. */
class ConfirmDialog(
    context: Context,
    type: DialogType,
    message: String? = null,
    listener: LangSelectListener? = null,
) : Dialog(context) {
    private val content = LinearLayout(context)

    init {
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(48, 48, 48, 48)
        // A caller's message replaces the type's default heading for either type.
        content.addView(TextView(context).apply { text = message ?: context.getString(if (type == DialogType.DC) R.string.dc_question else R.string.language) })
        if (type == DialogType.Lang) {
            // Names and codes are paired by index, so both arrays must list the languages in the
            // same order; a names array shorter than the codes throws while the rows are built.
            val names = context.resources.getStringArray(R.array.lang_names)
            context.resources.getStringArray(R.array.lang_codes).forEachIndexed { i, code ->
                content.addView(
                    TextView(context).apply {
                        text = names[i]
                        setPadding(0, 32, 0, 32)
                        setOnClickListener {
                            // Dismisses first, then hands over the code and the display name; with
                            // no listener the tap only closes the dialog.
                            dismiss()
                            listener?.onSelected(code, names[i])
                        }
                    },
                )
            }
        }
        setContentView(content)
    }

    fun addButton(text: String, action: () -> Unit) {
        // These buttons do not dismiss the dialog; action has to close it when needed.
        content.addView(Button(context).apply { this.text = text; setOnClickListener { action() } })
    }
}
