/*
 * Declares a factory that, given a d_2 and an ad.a_2<T>, supplies a t_2<T> for that type.
 */
package com.google.gson;

public interface u_2 {
    <T> t_2<T> a(d_2 gson, ad.a_2<T> type);
}
