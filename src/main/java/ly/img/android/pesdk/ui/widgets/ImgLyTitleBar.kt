/*
 * Title area of a screen that swaps its title with a vertical slide and fade each time setTitle is
 * called, and for root tools can show a tab bar in place of a text title. Title views are tracked
 * in titleViews, whose last entry is the title currently shown; animate drops the outgoing entry
 * once its animation ends. onAttachedToUI must run before setTitle: it links the tab bar to the
 * ImgLyTabContentHolder named by the tabContent attribute and adds the empty placeholder that the
 * first setTitle reuses without animation. The menu enter and leave hooks replay the current
 * UiState title in opposite directions.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIFrameContainer
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.activity.ImgLyActivity
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.utils.ViewUtils
import ly.img.android.pesdk.utils.AnimatorListener

@SuppressLint("ViewConstructor")
open class ImgLyTitleBar @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0)
  : ImgLyUIFrameContainer(context, set, defStyleAttr) {

  /**
   * Resolved lazily on first access rather than when the view is constructed.
   */
  private val uiStateLazy = lazy { stateHandler.getStateModel(UiState::class.java) }
  private val uiState by uiStateLazy
  private val menuStateLazy = lazy { stateHandler.getStateModel(UiStateMenu::class.java) }
  private val menuState by menuStateLazy
  /**
   * Inflating the action bar layout here, before titleContainer and tabBar are initialised, is
   * what lets their findViewById calls below find anything.
   */
  private val inflater: LayoutInflater = ImgLyActivity.createStyledInflater(context, defStyleAttr).also {
    it.inflate(R.layout.imgly_widget_actionbar, this)
  }
  private val titleViews = mutableListOf<View>()
  private val titleContainer: ViewGroup? = findViewById(R.id.actionBarTitleBox)
  private val tabBar: ImgLyTabBar? = findViewById(R.id.tabBar)
  /**
   * Resource id of the tab content view from the tabContent attribute; 0 means none is configured.
   */
  private val tabContentReference: Int
  /**
   * True until the first setTitle, which reuses the placeholder view instead of creating a new
   * one.
   */
  private var needSetup = true
  private var tabContentHolder: ImgLyTabContentHolder? = null

  init {
    val array = context.theme.obtainStyledAttributes(set, R.styleable.ImgLyTitleBar, defStyleAttr, 0)
    tabContentReference = array.getResourceId(R.styleable.ImgLyTitleBar_tabContent, 0)
    array.recycle()
  }

  private fun addNewTitleView(useTabBar: Boolean): View {
    val tabContentHolder = this.tabContentHolder
    // The tab bar is only used once onAttachedToUI has found a tab content holder; it is re-added
    // to titleViews and made opaque again because an earlier animation may have faded it out.
    if (useTabBar && tabBar != null && tabContentHolder != null) {
      titleViews.add(tabBar)
      tabBar.alpha = 1f
      return tabBar
    }

    return if (titleContainer != null) {
      (inflater.inflate(R.layout.imgly_widget_actionbar_title,
          titleContainer, false) as TextView).also {
        titleContainer.addView(it, 0)
        titleViews.add(it)
      }
    } else TextView(context!!)
  }

  private fun animate(oldView: View, newView: View, direction: Direction) {
    // Example with height 100: BOTTOM_TO_TOP moves the old view from its translationY to -50 while
    // the new one rises from 50 to 0; TOP_TO_BOTTOM mirrors the signs. Both directions fade the
    // old view out and the new one in.
    val height = height.toFloat()
    val set = AnimatorSet()
    when (direction) {
      ImgLyTitleBar.Direction.TOP_TO_BOTTOM -> {
        set.playTogether(
            ObjectAnimator.ofFloat(
                oldView,
                "alpha",
                oldView.alpha,
                0f
            ),
            ObjectAnimator.ofFloat(
                newView,
                "alpha",
                0f,
                newView.alpha
            ),
            ObjectAnimator.ofFloat(
                oldView,
                "translationY",
                oldView.translationY,
                height / 2f
            ),
            ObjectAnimator.ofFloat(
                newView,
                "translationY",
                height / -2f,
                0f
            )
        )
      }
      ImgLyTitleBar.Direction.BOTTOM_TO_TOP -> {
        set.playTogether(
            ObjectAnimator.ofFloat(
                oldView,
                "alpha",
                oldView.alpha,
                0f
            ),
            ObjectAnimator.ofFloat(
                newView,
                "alpha",
                0f,
                newView.alpha
            ),
            ObjectAnimator.ofFloat(
                oldView,
                "translationY",
                oldView.translationY,
                height / -2f
            ),
            ObjectAnimator.ofFloat(
                newView,
                "translationY",
                height / 2f,
                0f
            )
        )
      }
    }
    // Set after the animators have captured the new view's current alpha as their fade-in target,
    // so the view starts invisible without losing that target.
    newView.alpha = 0f
    // Only TextView titles are detached from the container; any other view is just dropped from
    // titleViews.
    set.addListener(AnimatorListener(end = {
      titleViews.remove(oldView)
      if (oldView is TextView) {
        titleContainer?.removeView(oldView)
      }
    }))
    set.interpolator = AccelerateDecelerateInterpolator()
    set.duration = ANIMATION_DURATION.toLong()
    set.start()
  }

  override fun onAttachedToUI(stateHandler: StateHandler) {
    super.onAttachedToUI(stateHandler)

    if (tabContentReference != 0 && tabBar != null) {
      // Looked up relative to this view's parent; any other view type is rejected with a
      // RuntimeException.
      val tabContent = ViewUtils.findViewByIdInParent(this, tabContentReference) as? ImgLyTabContentHolder
          ?: throw (RuntimeException("Only ImgLyTabContentHolder is supported for as tabContent."))

      tabContentHolder = tabContent
      tabBar.setTabContentHolder(tabContent)

      // Put first so that the placeholder added next becomes the last, current entry.
      titleViews.add(0, tabBar)
    }
    addNewTitleView(false).also { view ->
      (view as? TextView)?.text = ""
      view.visibility = View.INVISIBLE
    }
  }

  /**
   * Entering a menu passes forward as false, so the title slides in from the top.
   */
  protected open fun onMenuStateEnter() {
    uiState.title?.apply {
      setTitle(name, false, menuState.isRootTool)
    }
  }

  /**
   * Leaving a menu passes forward as true, so the title slides in from the bottom.
   */
  protected open fun onMenuStateLeave() {
    uiState.title?.apply {
      setTitle(name, true, menuState.isRootTool)
    }

  }

  fun setTitle(resId: Int, forward: Boolean, isRootTool: Boolean) {
    setTitle(resources.getString(resId), forward, isRootTool)
  }

  fun setTitle(title: CharSequence, forward: Boolean, isRootTool: Boolean) {
    // Without a title container no title can be shown, so the call is ignored.
    if (titleContainer == null) return
    val currentView = titleViews.last()
    val newView: View = if (needSetup) {
      needSetup = false
      currentView
    } else {
      addNewTitleView(isRootTool)
    }

    if (newView is TextView) newView.text = title
    newView.visibility = View.VISIBLE
    // Skips the animation on the first call, when the placeholder itself receives the text.
    if (currentView !== newView) {
      if (forward) {
        animate(currentView, newView, ImgLyTitleBar.Direction.BOTTOM_TO_TOP)
      } else {
        animate(currentView, newView, ImgLyTitleBar.Direction.TOP_TO_BOTTOM)
      }
    }
  }

  companion object {
    private const val ANIMATION_DURATION = 500
  }

  enum class Direction {
    TOP_TO_BOTTOM, BOTTOM_TO_TOP
  }
}
