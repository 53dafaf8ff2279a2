/*
 * Reads a whole file as text, in UTF-8 by default, and closes the stream afterwards.
 */
package io

import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset

fun File.readText(charset: Charset = Charsets.UTF_8): String {
    return InputStreamReader(inputStream(), charset).use { it.readText() }
}
