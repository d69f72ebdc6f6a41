/*
 * Chooses ConfirmDialog's default heading and whether the dialog lists languages; DC is the
 * disconnect question.
 */
package h9

enum class DialogType { DC, Lang }
