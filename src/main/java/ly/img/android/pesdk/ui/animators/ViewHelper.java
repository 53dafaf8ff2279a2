package ly.img.android.pesdk.ui.animators;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * This class helps to reset the anim attributes of a view.
 */
public final class ViewHelper {
  /**
   * This method helps to reset the anim attributes of a view.
   *
   * @param view the view to reset.
   */
  public static void clear(View view) {
    ViewCompat.setAlpha(view, 1);
    ViewCompat.setScaleY(view, 1);
    ViewCompat.setScaleX(view, 1);
    ViewCompat.setTranslationY(view, 0);
    ViewCompat.setTranslationX(view, 0);
    ViewCompat.setRotation(view, 0);
    ViewCompat.setRotationY(view, 0);
    ViewCompat.setRotationX(view, 0);
    // These are half the measured size, truncated: a 101×40 view gives 20 and 50. Both are 0
    // before the view is measured.
    ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
    ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
    ViewCompat.animate(view).setInterpolator(null).setStartDelay(0);
  }
}
