package ly.img.android.pesdk.ui.animators.holder;

import androidx.core.view.d0_2;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Optional interface for ViewHolders. You can implement this interface in a ViewHolder to override
 * the default ItemAnimator's View manipulation method.
 */
public interface AnimateViewHolder {
  void preAnimateAddImpl(RecyclerView.c0_2 holder);

  void preAnimateRemoveImpl(RecyclerView.c0_2 holder);

  /**
   * The animate methods receive their listener from the caller instead of building one, unlike the
   * animator's own hooks.
   */
  void animateAddImpl(RecyclerView.c0_2 holder, d0_2 listener);

  void animateRemoveImpl(RecyclerView.c0_2 holder, d0_2 listener);
}
