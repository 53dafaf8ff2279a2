/*
 * Turns a shared Uri into a MediaItem. For content Uris, resolve first asks the resolver for a
 * file path and, without a usable one, builds the item from the Uri's last segment. For any other
 * path, queryMedia looks it up in the external files table and swaps in a media-store content Uri
 * for image or video rows. Otherwise it keeps the original Uri string with an id derived from the
 * name.
 */
package app.share

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object MediaResolver {
  /**
   * 查询既定条件下，媒体名称
   *
   * @return MediaItem
   */
  private fun queryMedia(context: Context, name: String?, path: String?, uri: String): MediaItem {
    try {
      val extUri = MediaStore.Files.getContentUri("external")
      context.contentResolver.query(
        extUri,
        arrayOf(
          MediaStore.Images.Media._ID,
          MediaStore.Images.Media.MIME_TYPE),
        "_data=? ", arrayOf(path), null
      )?.use { c->
        if (c.moveToFirst()) {
          val MEDIA_ID = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID))
          val MEDIA_MIME_TYPE_COLUMN_INDEX = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
          // getColumnIndex returns -1 when the column is missing, so the MIME type check is
          // skipped.
          if (MEDIA_MIME_TYPE_COLUMN_INDEX != -1) {
            val mimetype = c.getString(MEDIA_MIME_TYPE_COLUMN_INDEX)
            if (mimetype.startsWith("image/")) {
              val _id = MEDIA_ID.toString()
              val _uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), MEDIA_ID.toString() + "").toString()
              return MediaItem(_id, name, _uri)
            }else if(mimetype.startsWith("video/")){
              val _id = MEDIA_ID.toString()
              val _uri = Uri.withAppendedPath(Uri.parse("content://media/external/video/media"), MEDIA_ID.toString() + "").toString()
              return MediaItem(_id, name, _uri)
            }
          }
        }
      }
    } catch (e: Exception) { }
    // Fallback when no image or video row matched or the query threw; the id is built from the
    // name, which must be non-null here.
    val _id = toSafeFileName(name!!)
    return MediaItem(_id, name, uri)
  }
  // 返回原生文件地址
  private fun queryDataPath(context: Context, uri: Uri): String? {
    try {
      // Yields the first row's DATA column, or null when there is no row or no such column; a null
      // cursor fails the !! inside the try, so it also returns null.
      context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null).use { cursor ->
        if (cursor!!.moveToFirst()) {
          val MEDIA_DATA_COLUMN_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
          if (MEDIA_DATA_COLUMN_INDEX != -1) {
            return cursor.getString(MEDIA_DATA_COLUMN_INDEX)
          }
        }
      }
    } catch (e: Exception) {
      return null
    }
    return null
  }
  fun resolve(context: Activity, uri: Uri): MediaItem {
    if ("content".equals(uri.scheme, ignoreCase = true)) {
      val path = queryDataPath(context, uri)
      // A path containing "://" is treated the same as no path, and the item keeps the original
      // content Uri.
      if (path == null || path.contains("://")) {
        val name = uri.lastPathSegment
        val id = toSafeFileName(name!!)
        return MediaItem(id, name, uri.toString())
      }
      val name = lastPathSegment(path)
      return queryMedia(context, name, path, uri.toString())
    }
    val path = uri.path
    val name = if (path != null) lastPathSegment(path) else null
    return queryMedia(context, name, path, uri.toString())
  }
  private fun lastPathSegment(path: String): String {
    // Drops everything up to and including the last "/": "/sdcard/a.jpg" becomes "a.jpg".
    return path.substring(path.lastIndexOf("/") + 1)
  }
  private fun toSafeFileName(fileName: String): String {
    // Dots become dashes, then the text up to the first "/" is dropped; the index stays valid
    // because the replacement keeps the length. Example: "dir/x.jpg" becomes "dir/x-jpg", then
    // "x-jpg".
    return fileName.replace('.', '-').substring(fileName.indexOf("/") + 1)
  }
}
