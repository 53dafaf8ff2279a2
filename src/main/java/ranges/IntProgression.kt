@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ranges

import kotlin.ranges.IntProgressionIterator

/**
 * A progression of values of type `Int`.
 */
public open class IntProgression
    internal constructor(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    public override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    /**
     * Checks if the progression is empty.
     *
     * Progression with a positive step is empty if its first element is greater than the last element.
     * Progression with a negative step is empty if its first element is less than the last element.
     */
    public open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    // All empty progressions are equal whatever their bounds or step. Non-empty ones must match on
    // first, last and step.
    public override fun equals(other: Any?): Boolean = other is IntProgression && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last && step == other.step)

    // Empty progressions share the hash -1 to agree with equals. With first 1, last 7 and step 3
    // the hash is 31 * (31 * 1 + 7) + 3 = 1181.
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    // A negative step prints as downTo with its magnitude, so step -2 shows "step 2".
    public override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    /**
     * The first element in the progression.
     */
    public val first: Int

    /**
     * The last element in the progression.
     */
    public val last: Int

    /**
     * The step of the progression.
     */
    public val step: Int

    init {
        // A zero step would never move past first.
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        first = start
        // last comes from getProgressionLastElement and is not copied from endInclusive. equals
        // and hashCode compare this computed value.
        last = kotlin.ranges.IntProgression.fromClosedRange(start, endInclusive, step).last
        this.step = step
    }

    public companion object {
        /**
         * Creates IntProgression within the specified bounds of a closed range.
         *
         * The progression starts with the [start] value and goes toward the [endInclusive] value not excluding it, with the specified [step].
         * In order to go backwards the [step] must be negative.
         *
         * @param[start] first element of the progression.
         * @param[endInclusive] ending bound for the progression.
         * @param[step] increment, or difference of successive elements in the progression.
         */
        public fun of(start: Int, endInclusive: Int, step: Int): IntProgression = IntProgression(start, endInclusive, step)
    }
}
