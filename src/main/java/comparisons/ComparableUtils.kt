/*
 * Null-tolerant comparison helper: compareEmpty orders null before any non-null value and
 * otherwise defers to the value's own compareTo.
 */
package comparisons

import java.util.Comparator

internal object ComparableUtils {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T : Comparable<*>> compareEmpty(a: T?, b: T?): Int {
    return when {
      // Same reference, including both null, counts as equal.
      a === b -> 0
      a == null -> -1
      b == null -> 1
      else -> (a as Comparable<Any>).compareTo(b)
    }
    }

  // The shared comparator instance, cast to the requested element type
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <T : Comparable<T>> naturalOrder(): Comparator<T> = kotlin.comparisons.naturalOrder<T>() as Comparator<T>
}
