/*
 * Creates an empty temporary file in the system default directory unless a directory is given.
 */
package io

import java.io.File

fun createTempFile(prefix: String = "tmp", suffix: String? = null, directory: File? = null): File {
    return File.createTempFile(prefix, suffix, directory)
}
