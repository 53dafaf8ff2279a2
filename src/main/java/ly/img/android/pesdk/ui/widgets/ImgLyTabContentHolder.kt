/*
 * Shows one child view at a time as a page and slides horizontally between pages when page
 * changes. Children are read as pages in index order through pageViews and pageTitles, so adding a
 * view changes pageCount and both lists. Each page change and each added child goes through
 * invalidPage, which hides the pages not involved, animates or toggles the outgoing and incoming
 * views, and then notifies tabListener.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import ly.img.android.pesdk.backend.model.DelegateList
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIRelativeContainer
import ly.img.android.pesdk.utils.AnimatorListener

@SuppressLint("ViewConstructor")
open class ImgLyTabContentHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImgLyUIRelativeContainer(context, attrs, defStyleAttr) {

  /**
   * Running slide; it is cancelled when a newer page change starts, so two sets never drive the
   * same translationX at once.
   */
  private var oldAnimation: Animator? = null
  private val pageViews = DelegateList(::pageCount, ::getChildAt)
  val pageTitles: List<ImgLyTabContent.TitleDataSource> = DelegateList(::pageCount, ::getPageTitle)

  /**
   * The setter runs invalidPage with the old value before storing the new one; assigning the
   * current page again only hides the other pages and calls tabListener.
   */
  var page: Int = 0
    set(value) {
      invalidPage(value, field)
      field = value
    }

  var tabListener: (() -> Unit)? = null

  init {
    invalidPage(0)
  }

  @SuppressLint("ObjectAnimatorBinding")
  private fun invalidPage(newPage: Int, oldPage: Int = NONE_PAGE) {
    val newView = pageViews.getOrNull(newPage)
    val oldView = pageViews.getOrNull(oldPage)

    for (view in pageViews) {
      if (view !== newView && view !== oldView) {
        view.visibility = View.GONE
      }
    }

    if (newPage != oldPage) {
      if (oldView != null && newView != null) {
        val set = AnimatorSet()

        oldAnimation?.cancel()
        oldAnimation = set

        val viewWidth = width

        // Only reposition the incoming view when it is hidden or fully offscreen; a view caught
        // mid-slide keeps its offset, so a reversed change continues from where it is. Example:
        // width 1080, going from page 0 to page 2 puts the new view at 1080 and slides the old one
        // to -1080.
        if (newView.visibility == View.GONE || Math.abs(newView.translationX) >= viewWidth - 1) {
          newView.translationX = if (oldPage < newPage) viewWidth.toFloat() else -viewWidth.toFloat()
        }

        set.playTogether(
            ObjectAnimator.ofFloat(
                oldView,
                "translationX",
                oldView.translationX,
                if (oldPage < newPage) -viewWidth.toFloat() else viewWidth.toFloat()
            ),
            ObjectAnimator.ofFloat(
                newView,
                "translationX",
                newView.translationX,
                0f
            )
        )


        set.interpolator = AccelerateDecelerateInterpolator()
        set.duration = 500
        set.addListener(AnimatorListener(
            {
              newView.visibility = View.VISIBLE
            }, null, null, null, {
          oldView.visibility = View.GONE
        }))

        set.start()

      } else {
        oldView?.visibility = View.GONE
        newView?.visibility = View.VISIBLE
      }
    }

    tabListener?.invoke()
  }

  override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
    super.addView(child, index, params)
    // Re-evaluates visibility so a newly added child that is not the current page is hidden.
    invalidPage(page)
  }

  override fun addViewInLayout(child: View, index: Int, params: ViewGroup.LayoutParams, preventRequestLayout: Boolean): Boolean {
    return super.addViewInLayout(child, index, params, preventRequestLayout)
        .also { invalidPage(page) }
  }

  val pageCount: Int
    get() = childCount

  private fun getPageTitle(index: Int): ImgLyTabContent.TitleDataSource {
    // Children that are not ImgLyTabContent get a placeholder title.
    return (getChildAt(index) as? ImgLyTabContent)?.titleData
        ?: ImgLyTabContent.TitleDataSource("[Unknown]")
  }

  companion object {
    private const val NONE_PAGE = -1
  }
}
