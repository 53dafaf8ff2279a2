package text.validation

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.TextView
import crash.CrashReporter

/**
 * Reports whether a text view is likely to hold personal data. Every check returns false rather
 * than throwing, and also returns false while crash reporting is disabled.
 */
object InputTypeDetector {

    @JvmStatic
    fun isSensitiveView(view: View): Boolean {
        if (CrashReporter.isDisabled(InputTypeDetector::class.java)) return false

        return try {
            if (view !is TextView) {
                false
            } else {
                (isPasswordInput(view)
                        || isCreditCardInput(view)
                        || isPersonNameInput(view)
                        || isPostalAddressInput(view)
                        || isPhoneInput(view)
                        || isEmailInput(view))
            }
        } catch (t: Throwable) {
            CrashReporter.logError(t, InputTypeDetector::class.java)
            false
        }
    }

    private fun isCreditCardInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            val cardNumber = ViewTextReader.readText(view).replace("\\s".toRegex(), "")
            // Whitespace is removed first, so only 12 to 19 remaining characters reach the
            // checksum.
            if (cardNumber.length !in 12..19) return false

            // Luhn checksum, walking the digits from right to left
            var sum = 0
            var double = false

            for (i in cardNumber.length - 1 downTo 0) {
                val c = cardNumber[i]
                // Any non-digit, such as a dash, rejects the text.
                if (!Character.isDigit(c)) return false

                var d = c.digitToInt()
                // Every second digit from the right is doubled, and a result above 9 is reduced to
                // the sum of its digits, e.g. 7 → 14 → 5.
                if (double) {
                    d *= 2
                    if (d > 9) d = (d % 10) + 1
                }

                sum += d
                double = !double
            }

            // Example: "4111111111111111" gives 8 undoubled ones, plus 7 doubled ones (14), plus
            // the doubled 4 (8), for a sum of 30, so it passes.
            sum % 10 == 0
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }

    private fun isEmailInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                return true
            }

            val text = ViewTextReader.readText(view)

            // Null or empty text never counts as an email.
            !text.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }

    private fun isPasswordInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            if (view.inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                return true
            }

            val method = view.transformationMethod

            // A masking transformation marks a password field even when inputType does not.
            method is PasswordTransformationMethod
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }

    private fun isPersonNameInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            (view.inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }

    private fun isPhoneInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            view.inputType == InputType.TYPE_CLASS_PHONE
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }

    private fun isPostalAddressInput(view: TextView): Boolean {
        if (CrashReporter.isDisabled(this)) return false

        return try {
            (view.inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        } catch (t: Throwable) {
            CrashReporter.logError(t, this)
            false
        }
    }
}
