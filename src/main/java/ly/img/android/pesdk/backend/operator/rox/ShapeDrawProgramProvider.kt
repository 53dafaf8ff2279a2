/*
 * Acts as a no-argument factory that returns a new shape draw program with useDynamicInput set to
 * false.
 */
package ly.img.android.pesdk.backend.operator.rox

import kotlin.jvm.functions.Function0 as ProviderFunction
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A function to create shape draw programs
 */
internal object ShapeDrawProgramProvider : ProviderFunction<GlProgramShapeDraw> {


    override operator fun invoke(): GlProgramShapeDraw {
        // Each call constructs a separate instance, and nothing is cached between calls.
        return GlProgramShapeDraw().also {
            it.useDynamicInput = false
        }
    }
}
