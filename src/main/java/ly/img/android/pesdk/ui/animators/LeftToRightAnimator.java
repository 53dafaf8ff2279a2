/*
 * Animates RecyclerView items with a horizontal offset and fade, splitting each add or remove
 * duration by the item's position. The pre-animate methods set the start state, the animate
 * methods compute a two-part timing, and the finish callbacks pass 0 to x_2.W0 in place of the
 * per-item value.
 */
package ly.img.android.pesdk.ui.animators;

import androidx.core.view.x_2;
import androidx.recyclerview.widget.RecyclerView;

/**
 * This extended animator focus the left to right animation.
 */
public class LeftToRightAnimator extends BaseItemAnimator {
  @Override
  protected void animateAddImpl(final RecyclerView.c0_2 holder, int index, int size) {
    final long duration = getAddDuration();
    // Later items get a shorter first part: with size 4, index 0 gives 1.0 and index 3 gives 0.25,
    // so a 300 ms duration splits into 75 and 225.
    float smoothIndex = (size - index) / (float) size;
    final long firstPartDuration = Math.round(duration * smoothIndex);

    // The value falls with position, e.g. index 0 passes -1 and index 2 passes -3.
    x_2.W0(holder.itemView, -1 - index);

    x_2.e(holder.itemView)
        .k(0)
        .a(1)
        .d(firstPartDuration)
        .e(interpolator)
        .f(new DefaultAddVpaListener(holder))
        .h(duration - firstPartDuration)
        .j();
  }

  @Override
  protected void animateRemoveImpl(final RecyclerView.c0_2 holder, int index, int size) {
    final long duration = getRemoveDuration();
    // This reverses the add split: with size 4, index 0 gives 0.25 and index 3 gives 1.0.
    float smoothIndex = (1 + index) / (float) size;
    final long firstPartDuration = Math.round(duration * smoothIndex);

    x_2.W0(holder.itemView, -1 - index);
    x_2.e(holder.itemView).k(
        -0.2f * holder.itemView.getRootView().getWidth()).a(0).d(firstPartDuration).e(interpolator)
        .f(new DefaultRemoveVpaListener(holder))
        .h(duration - firstPartDuration)
        .j();
  }

  @Override
  protected void preAnimateAddImpl(RecyclerView.c0_2 holder) {
    // Starts a fifth of the root view's width to the left (-200 for width 1000), the same offset
    // the remove path passes to k.
    holder.itemView.setTranslationX(-0.2f * holder.itemView.getRootView().getWidth());
    holder.itemView.setAlpha(0);
    x_2.W0(holder.itemView, -1);
  }

  @Override
  protected void preAnimateRemoveImpl(RecyclerView.c0_2 holder) {
    holder.itemView.setTranslationX(0);
    holder.itemView.setAlpha(1);
    x_2.W0(holder.itemView, -1);
  }

  @Override
  public boolean animateMove(RecyclerView.c0_2 holder, int fromX, int fromY, int toX, int toY) {
    return super.animateMove(holder, fromX, fromY, toX, toY);
  }

  @Override
  public void onAddFinished(RecyclerView.c0_2 item) {
    x_2.W0(item.itemView, 0);
  }

  @Override
  public void onRemoveFinished(RecyclerView.c0_2 item) {
    x_2.W0(item.itemView, 0);
  }

}
