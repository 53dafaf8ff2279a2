/*
 * Produces a string identifying the app's signing certificates: each signature is SHA-1 hashed and
 * Base64-encoded, and failure to find the package or the algorithm yields an empty string.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppSignature {

    // Base64 SHA-1 digests of the app's signatures, joined by ':'; empty on failure.
    @JvmStatic
    fun signatureHash(ctx: Context): String {
        return try {
            val packageInfo = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures!!
            val hashes = StringBuilder()

            // One digest instance serves every signature, because digest() resets it after each
            // result.
            val md = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                md.update(signature.toByteArray())
                // Base64.DEFAULT output ends with a newline, so every entry carries one before its
                // ':' separator.
                hashes.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append(":")
            }

            // This removes the trailing ':', and it is skipped when there are no signatures.
            if (hashes.isNotEmpty()) {
                hashes.setLength(hashes.length - 1)
            }
            hashes.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }
}
