/*
 * ObjectBox entity that links a fileId to a pair of Long values, kept in one String column as JSON
 * through DateSizeConverter.
 */
package com.selrovik.keystone.android.upload.model

import com.google.gson.Gson
import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.converter.PropertyConverter
import app.camera.Pair2 as LongPair

@Entity
class DateSizeMap {
  /**
   * An id of 0 tells ObjectBox to assign a new id when the object is first put.
   */
  @Id var id:Long = 0
  var fileId = ""
  @Convert(converter = DateSizeConverter::class, dbType = String::class)
  var pair: LongPair<Long, Long>? = null

  class DateSizeConverter : PropertyConverter<LongPair<Long, Long>, String> {
    override fun convertToEntityProperty(databaseValue: String?): LongPair<Long, Long>? {
      // A null column value gives a null pair.
      databaseValue?.let {
        val longPair = Gson().fromJson(it, LongPair::class.java)
        // Gson reads untyped pair members as Double, so each side is cast to Double and then
        // converted back to Long: a stored 1700000000000 comes back as 1.7E12 and returns as
        // 1700000000000L.
        return LongPair(
          (longPair.first as Double).toLong(),
          (longPair.second as Double).toLong()
        )
      } ?: return null
    }

    override fun convertToDatabaseValue(entityProperty: LongPair<Long, Long>?): String? {
      entityProperty ?: return null
      return Gson().toJson(entityProperty)
    }
  }

  /**
   * Leaves id 0, fileId empty and pair null.
   */
  constructor()

  constructor(
    fileId: String,
    pair: LongPair<Long, Long>
  ) {
    this.fileId = fileId
    this.pair = pair
  }

  constructor(
    id: Long,
    fileId: String,
    pair: LongPair<Long, Long>
  ) {
    this.id = id
    this.fileId = fileId
    this.pair = pair
  }
}
