/*
 * A bounding box with two short handle lines, one on its left edge and one on its right edge, each
 * centered vertically. Both handles share one touch ID, and the box's minimum height grows to fit
 * a handle's length.
 */
package ly.img.android.pesdk.ui.layer

class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {

    /**
     * Each line is created horizontal, with a length of LINE_LENGTH_IN_DP times uiDensity, and
     * then turned 90 degrees so that it stands upright. alsoAddTo adds both lines to elements so
     * that they take part in drawing and touch.
     */
    protected val adjusterLines: List<LineUIElement> = List(2) {
        LineUIElement(EdgeUIElement.EDGE_COLOR, LINE_THICKNESS_IN_DP * 2).apply {
            width = LINE_LENGTH_IN_DP * uiDensity
            isTouchable = true
            isVisible = true

            this@AdjustableBoundingBoxUIElement.relativePivot[0] = 0.5f
            this@AdjustableBoundingBoxUIElement.relativePivot[1] = 0.5f
            rotation = 90f
        }
    }.alsoAddTo(elements)

    init {
        // This keeps the box at least as tall as a handle line, so a handle does not extend past
        // the box.
        minHeight += LINE_LENGTH_IN_DP * uiDensity

        // Both handles get the same ID, so touching either one reports ELEMENT_ADJUST.
        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)
        adjusterLines[0].apply {
            x = LINE_THICKNESS_IN_DP / 2f
            // This centers the line vertically. For example, with height 200, density 2 and a line
            // length of 56, y = 100 - 28 = 72.
            y = height / 2f - this.width / 2f
        }
        adjusterLines[1].apply {
            x = width + LINE_THICKNESS_IN_DP / 2f
            y = height / 2f - this.width / 2f
        }
    }

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f
        @JvmField
        val ELEMENT_ADJUST: Int = UIGroupElement.generateID()
    }
}
