package ly.img.android.pesdk.ui.animators.holder;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Optional interface for ViewHolders. You can implement this interface in a ViewHolder to override
 * the default ItemAnimator's View manipulation method.
 */
public interface AnimateViewHolder {
  void preAnimateAddImpl(RecyclerView.ViewHolder holder);

  void preAnimateRemoveImpl(RecyclerView.ViewHolder holder);

  /**
   * The animate methods receive their listener from the caller instead of building one, unlike the
   * animator's own hooks.
   */
  void animateAddImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);

  void animateRemoveImpl(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener);
}
