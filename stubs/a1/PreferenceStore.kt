// Stand-in for the mode-1 VPN engine's preference store: values in memory, each change told to the listeners.
package a1

import k3.PreferenceListener

class PreferenceStore {
    val listeners = ArrayList<PreferenceListener>()
    private val values = HashMap<String, Any>()

    fun registerChangeListener(listener: PreferenceListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregisterChangeListener(listener: PreferenceListener) {
        listeners.remove(listener)
    }

    fun getLong(key: String): Long = values[key] as? Long ?: 0L

    fun put(key: String, value: Any) {
        if (values.put(key, value) != value) listeners.toList().forEach { it.onPreferenceChanged(this, key) }
    }
}
