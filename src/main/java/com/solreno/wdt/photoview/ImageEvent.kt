/*
 * Wraps one numbered photo-view event as a React Native UI event: the number picks the JS event
 * name, optional data is attached through setEventData, and dispatch sends both to the view tag
 * given at construction.
 */
package com.solreno.wdt.photoview

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

/** 图片事件 */

class ImageEvent(viewTag: Int, private val eventType: Int) : Event<ImageEvent>(viewTag) {
    private var eventData: WritableMap? = null

    companion object {
        /**
         * Only codes 1 to 9 are valid; any other code throws, so an event with a bad code fails
         * when its name is first requested.
         */
        fun getEventName(eventType: Int): String {
            return when (eventType) {
                1 -> "topError"
                2 -> "topLoad"
                3 -> "topLoadEnd"
                4 -> "topLoadStart"
                5 -> "topTap"
                6 -> "topViewTap"
                7 -> "topScale"
                8 -> "topClose"
                9 -> "topLongClick"
                else -> throw IllegalStateException("Invalid image event: $eventType")
            }
        }
    }

    override fun getEventName(): String = getEventName(eventType)

    fun getEventType(): Int = eventType

    public override fun getEventData(): WritableMap? = eventData

    fun setEventData(map: WritableMap): ImageEvent {
        this.eventData = map
        return this
    }

    override fun dispatch(rctEventEmitter: RCTEventEmitter) { rctEventEmitter.receiveEvent(viewTag, getEventName(), eventData) }

    /**
     * Events of the same type share this key, so queued same-type events for one view may be
     * merged.
     */
    override fun getCoalescingKey(): Short { return eventType.toShort() }

}
