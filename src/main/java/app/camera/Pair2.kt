/*
 * Holds two values compared by value: equals needs the same runtime class and equal components,
 * and destructuring yields first then second.
 */
package app.camera

class Pair2<F, S>(val first: F, val second: S) {
    override fun equals(other: Any?): Boolean {
        if (this.javaClass != other?.javaClass) {
            return false
        }
        other as Pair2<*, *>
        return other.first == first && other.second == second
    }

    override fun hashCode(): Int {
        // XOR of the component hashes with null as 0, so swapped components give the same hash.
        return (first?.hashCode() ?: 0) xor (second?.hashCode() ?: 0)
    }

    operator fun component1(): F = first

    operator fun component2(): S = second

    override fun toString(): String {
        return "Pair{${first} ${second}}"
    }

    companion object
}
