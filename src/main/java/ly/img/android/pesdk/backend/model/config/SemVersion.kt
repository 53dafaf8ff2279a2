/*
 * Top-level factory that builds a SemVersion from a string, delegating to SemVersion.parse.
 */
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

@Throws(ParseException::class)
fun SemVersion(version: String): SemVersion {
  return SemVersion.parse(version)
}
