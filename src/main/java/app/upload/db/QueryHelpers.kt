/*
 * Adds two QueryBuilder extensions, equalTo and inStrings, that make ObjectBox string conditions
 * ignore letter case. Each one passes StringOrder.CASE_INSENSITIVE through a private helper, so a
 * keyword "ABC" matches a stored "abc".
 */
package app.upload.db

import io.objectbox.Property
import io.objectbox.query.QueryBuilder

// Case-insensitive string conditions for object box queries
fun <T> QueryBuilder<T>.equalTo(property: Property<T>, keyword: String): QueryBuilder<T> = equalIgnoreCase(property, keyword)

fun <T> QueryBuilder<T>.inStrings(property: Property<T>, keywords: Array<String>): QueryBuilder<T> = inStringsIgnoreCase(property, keywords)

private fun <T> QueryBuilder<T>.equalIgnoreCase(
    property: Property<T>,
    keyword: String
): QueryBuilder<T> = equal(property, keyword, QueryBuilder.StringOrder.CASE_INSENSITIVE)

private fun <T> QueryBuilder<T>.inStringsIgnoreCase(
    property: Property<T>, keywords: Array<String>
): QueryBuilder<T> = `in`(property, keywords, QueryBuilder.StringOrder.CASE_INSENSITIVE)
