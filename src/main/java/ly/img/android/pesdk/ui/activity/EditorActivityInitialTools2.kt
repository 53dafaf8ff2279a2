/*
 * Builds the ordered list of tool IDs the editor opens at start: the trim tool when trimming is
 * forced, then the transform tool when cropping is forced, then the main menu's configured initial
 * tool if one is set. Each feature check runs in its own try block that catches
 * NoClassDefFoundError, so a class that can't be loaded at runtime drops only that entry and the
 * rest of the list still forms.
 */
package ly.img.android.pesdk.ui.activity

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.panels.TrimToolPanel

internal class EditorActivityInitialTools(private val activity: EditorActivity) : () -> List<String> {
    override fun invoke(): List<String> {
        val initialToolList = mutableListOf<String>()

        try {
            if (activity.stateHandler.hasFeature(Feature.TRIM)) {

                // Resolved only when needed; null if the tool class is not available.
                val trimToolId by lazy {
                    try {
                        TrimToolPanel.TOOL_ID
                    } catch (e: NoClassDefFoundError) {
                        null
                    }
                }

                val trimSettings = activity.stateHandler[TrimSettings::class]

                // ALWAYS adds the trim tool regardless of the video, IF_NEEDED adds it only for a
                // video longer than the limit, and any other mode adds nothing.
                when (trimSettings.forceTrimMode) {
                    TrimSettings.ForceTrim.ALWAYS -> {
                        trimToolId?.also(initialToolList::add)
                    }

                    TrimSettings.ForceTrim.IF_NEEDED -> {
                        val videoState = activity.stateHandler[VideoState::class]

                        // The comparison is strictly greater: a 60 s video with a 60 s maximum
                        // gets no forced trim, while a 61 s video does.
                        if (videoState.durationInNanoseconds > trimSettings.maximumVideoLengthInNanoseconds) {
                            trimToolId?.also(initialToolList::add)
                        }
                    }

                    else -> {
                    }
                }
            }
        } catch (e: NoClassDefFoundError) {
        }

        try {
            if (activity.stateHandler.hasFeature(Feature.TRANSFORM)) {
                val uiConfigAspect = activity.stateHandler[UiConfigAspect::class]

                when (uiConfigAspect.forceCropMode) {
                    UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS -> {
                        initialToolList += UiConfigMainMenu.TRANSFORM_TOOL_ID
                    }
                    UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED -> {
                        // In this mode the tool appears only when TransformSettings reports that
                        // the current crop needs forcing.
                        if (activity.stateHandler[TransformSettings::class.java].needForceCrop()) {
                            initialToolList += UiConfigMainMenu.TRANSFORM_TOOL_ID
                        }
                    }
                    else -> {
                    }
                }
            }
        } catch (e: NoClassDefFoundError) {
        }

        // Appended last, so a forced trim or transform tool comes before it; a null initial tool
        // adds nothing.
        activity.stateHandler[UiConfigMainMenu::class].initialTool?.also(initialToolList::add)

        return initialToolList
    }
}
