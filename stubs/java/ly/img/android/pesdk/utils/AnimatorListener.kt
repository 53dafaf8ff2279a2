// Stand-in for the editor SDK's AnimatorListener (the SDK is not served): an animator listener
// made of optional functions.
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimatorListener(
    private val start: (() -> Unit)? = null,
    private val cancel: (() -> Unit)? = null,
    private val repeat: (() -> Unit)? = null,
    private val pause: (() -> Unit)? = null,
    private val end: (() -> Unit)? = null
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) { start?.invoke() }
    override fun onAnimationCancel(animation: Animator) { cancel?.invoke() }
    override fun onAnimationRepeat(animation: Animator) { repeat?.invoke() }
    override fun onAnimationPause(animation: Animator) { pause?.invoke() }
    override fun onAnimationEnd(animation: Animator) { end?.invoke() }
}
