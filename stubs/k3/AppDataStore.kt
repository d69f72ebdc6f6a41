// Stand-in for the mode-1 VPN engine's data store and its change listener.
package k3

import a1.PreferenceStore

interface PreferenceListener {
    fun onPreferenceChanged(store: PreferenceStore, key: String)
}

object AppDataStore {
    private val store = PreferenceStore()

    fun publicStore(): PreferenceStore = store
}
