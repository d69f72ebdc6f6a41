// Stand-in for androidx.databinding:viewbinding (not served by the Maven mirror); Balloon's bindings use it.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

interface ViewBinding {
    val root: View
}

object ViewBindings {
    @JvmStatic fun <T : View> findChildViewById(root: View, id: Int): T? {
        if (root !is ViewGroup) return null
        for (i in 0 until root.childCount) root.getChildAt(i).findViewById<T>(id)?.let { return it }
        return null
    }
}
