/*
 * Declares a one-method interface that answers a yes-or-no test on a value of type T.
 */
package com.solreno.wdt.photoview

interface Predicate<T> {
    fun test(t: T): Boolean
}
