package ly.img.android.pesdk.ui.animators;

import android.view.View;

import androidx.core.view.x_2;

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
    x_2.x0(view, 1);
    x_2.P0(view, 1);
    x_2.O0(view, 1);
    x_2.V0(view, 0);
    x_2.U0(view, 0);
    x_2.L0(view, 0);
    x_2.N0(view, 0);
    x_2.M0(view, 0);
    // These are half the measured size, truncated: a 101×40 view gives 20 and 50. Both are 0
    // before the view is measured.
    x_2.K0(view, view.getMeasuredHeight() / 2);
    x_2.J0(view, view.getMeasuredWidth() / 2);
    x_2.e(view).e(null).h(0);
  }
}
