package ranges

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    /**
     * Checks if the specified [value] belongs to this range.
     */
    public operator fun contains(value: Int): Boolean = first <= value && value <= last

    /**
     * Only another IntRange matches here, and every empty range equals every other.
     */
    public override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
            start == other.start && endInclusive == other.endInclusive)

    /**
     * Empty ranges hash to -1 to agree with equals. The range 1..3 hashes to 31 * 1 + 3 = 34.
     */
    public override fun hashCode(): Int = if (isEmpty()) -1 else (31 * start + endInclusive)

    /**
     * Step is always 1, so only the bounds need comparing.
     */
    public override fun isEmpty(): Boolean = first > last

    public override fun toString(): String = "$first..$last"


    /** The minimum value in the range. */
    public val start: Int get() = first

    /** The maximum value in the range (inclusive). */
    public val endInclusive: Int get() = last


    /**
     * EMPTY uses 1..0, so its first is greater than its last.
     */
    public companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
