/*
 * Wraps a lambda in a Runnable for runnerType.runOnGlThread; saveResult runs its export render
 * loop through it.
 */
@file:JvmName("EditorSaveStateKt")

package ly.img.android.pesdk.backend.model.state

import ly.img.android.opengl.canvas.DelegateHolder

internal fun runWithGlContext(runnerType: DelegateHolder.Companion, runnable: () -> Unit) {
    runnerType.runOnGlThread(Runnable { runnable() })
}
