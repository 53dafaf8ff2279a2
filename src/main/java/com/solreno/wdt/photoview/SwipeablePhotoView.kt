/*
 * Hosts a zoomable live photo inside a swipe-back layout and forwards React props to it;
 * setupSwipeBack links the photo to this view's id and turns swipe progress into a close event
 * through the shared dispatcher.
 */
package com.solreno.wdt.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import com.facebook.react.bridge.ReadableMap

/** 图片展示控件 */

@SuppressLint("ViewConstructor")
class SwipeablePhotoView(context: Context) : RelativeLayout(context) {

    private val eventDispatcher = PhotoEventDispatcher(context)
    private val photoView = LivePhotoView(context, eventDispatcher)
    private var swipeBackLayout = SwipeBackLayout(context)
    private val swipeThreshold = 0.3f

    init {
        swipeBackLayout.addView(photoView)
        this.addView(swipeBackLayout)
    }

    /** 设置滑动关闭 */
    fun setupSwipeBack(){
        // Reads this.id, so it must run after React has assigned the view's tag.
        photoView.bindToReactTag(this.id)
        swipeBackLayout.setOnSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener{
            override fun onSwipe(progress: Float) {
                // While any swipe is under way the parent is kept from taking over the touch
                // stream; at progress 0 it may intercept again.
                parent.requestDisallowInterceptTouchEvent(progress > 0)
                // Each callback above 0.3 dispatches a close event, so progress 0.35 and then 0.5
                // send two.
                if (progress > swipeThreshold) {
                    // 8: topClose 事件
                    eventDispatcher.dispatchPhotoEvent(8)
                }
            }
        })
    }

    fun zoomTo(scale: Float, withAnimation: Boolean) = photoView.zoomTo(scale, withAnimation)

    fun setActive(active: Boolean) { photoView.active = active }

    fun setActualImageScaleType(value: ImageView.ScaleType) = photoView.setActualImageScaleType(value)

    fun setMaximumZoomScale(scale: Float) = photoView.setMaximumZoomScale(scale)

    fun setMinimumZoomScale(scale: Float) = photoView.setMinimumZoomScale(scale)

    fun setSource(map: ReadableMap?) { photoView.source = map }

    fun setZoomTransitionDuration(duration: Int) { photoView.zoomTransitionDuration = duration }

}
