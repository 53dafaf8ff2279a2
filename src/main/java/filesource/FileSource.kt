/*
 * Wraps a File as a Source. Each openStream call opens a new FileInputStream, size reports the
 * file's length, and two instances are equal when their files are equal.
 */
package filesource

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

internal class FileSource private constructor(
        val file: File
) : Source {

    @Throws(FileNotFoundException::class)
    override fun openStream(): InputStream {
        return FileInputStream(file)
    }

    override fun equals(other: Any?): Boolean {
        return if (other == null || other !is FileSource) false else file == other.file
    }

    override fun hashCode(): Int {
        return file.hashCode()
    }

    /**
     * File.length returns 0 for a missing file rather than throwing.
     */
    override fun size() = file.length()


    companion object {

        @JvmStatic
        fun of(file: File): FileSource = FileSource(file)

        @JvmStatic
        fun ofNullable(file: File?): FileSource? = if (file != null) FileSource(file) else null
    }

}
