/*
 * Holds the canonical names of two component classes as non-null strings.
 */
package names

import components.PrimaryComponent
import components.SecondaryComponent

internal object ClassNames {
  val firstClassName = PrimaryComponent::class.java.canonicalName as String
  val secondClassName = SecondaryComponent::class.java.canonicalName as String
}
