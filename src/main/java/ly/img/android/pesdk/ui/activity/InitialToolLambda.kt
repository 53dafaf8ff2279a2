/*
 * Picks the id of the tool that EditorActivity opens first, either the composition or the trim
 * tool.
 */
package ly.img.android.pesdk.ui.activity

import ly.img.android.Feature
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu

internal class InitialToolLambda(
    private val activity: EditorActivity,
    private val list: List<String>
) : () -> String {

    /**
     * With composition enabled, prefers composition, then trim, from the main menu list, falling
     * back to the composition id; otherwise it returns trim.
     */
    override fun invoke(): String {
        val toolList = activity.stateHandler[UiConfigMainMenu::class].toolList
        return if (activity.stateHandler.hasFeature(Feature.COMPOSITION)) {
            toolList.findById("imgly_tool_composition")?.id
                ?: toolList.findById("imgly_tool_trim")?.id
                ?: "imgly_tool_composition"
        } else {
            "imgly_tool_trim"
        }
    }
}
