/*
 * Wraps a SavedStateRegistry for a SavedStateRegistryOwner: performAttach ties the registry and a
 * Recreator observer to the owner's lifecycle, performRestore feeds a saved Bundle into the
 * registry, and performSave writes registry state out. Attaching is allowed only while the
 * lifecycle is INITIALIZED, and restoring only before STARTED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package restarter

import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner as SavedStateOwner

class SavedStateRestarter private constructor(
    private val owner: SavedStateOwner
) {
    /**
     * Set by performAttach, so that performRestore attaches only when this has not already
     * happened.
     */
    private var attached = false

    val savedStateRegistry: SavedStateRegistry = SavedStateRegistry()

    fun performAttach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!attached) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // Restoring goes ahead in DESTROYED, INITIALIZED or CREATED, while STARTED or RESUMED
        // throws.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            savedStateRegistry.performRestore(savedState)
        } else {
            throw java.lang.IllegalStateException("performRestore cannot be called when owner is ${lifecycle.currentState}")
        }
    }

    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }

    }
}
