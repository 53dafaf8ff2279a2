/*
 * Key checks are exact string matches, and onPreferenceChanged runs the callback whatever key
 * changed.
 */
package upload2

/**
 * Called when one of the given connection settings changes.
 */
class PreferenceListener(private val keys: Array<String>, private val onChange: () -> Unit) {
    fun isKeyObserved(key: String): Boolean = key in keys

    fun onPreferenceChanged() = onChange()
}
