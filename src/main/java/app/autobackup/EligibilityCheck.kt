/*
 * Exposes one read-only flag telling whether its implementer is eligible.
 */
package app.autobackup

interface EligibilityCheck {
    val isEligible: Boolean
}
