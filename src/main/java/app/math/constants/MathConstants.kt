/*
 * Holds double constants computed once at load; each later value derives from EPSILON.
 */
package app.math.constants

import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.math.ulp

/**
 * Defines common constants used in mathematics.
 */
internal object MathConstants {
    @JvmField
    val LN2: Double = ln(2.0)

    /**
     * Gap between 1.0 and the next larger double.
     */
    @JvmField
    val EPSILON = 1.0.ulp

    @JvmField
    val SQRT_EPSILON = sqrt(EPSILON)

    @JvmField
    val SQRT_SQRT_EPSILON = sqrt(SQRT_EPSILON)

    @JvmField
    val INV_SQRT_EPSILON = 1.0 / SQRT_EPSILON

    @JvmField
    val INV_SQRT_SQRT_EPSILON = 1.0 / SQRT_SQRT_EPSILON
}
