/*
 * Fresco cache key factory that removes the access_token parameter from request URIs before
 * building keys. This way the same image fetched with different tokens shares one cache entry.
 * Each of the three key methods passes the stripped URI string into its key type, and only c adds
 * the postprocessor's cache key and class name.
 */
package com.solreno.wdt;

import c4.e_2;

import com.facebook.imagepipeline.cache.b_2;
import com.facebook.imagepipeline.cache.k_2;
import com.facebook.imagepipeline.request.ImageRequest;

class ImageCacheKeyFactory extends k_2 {

  private String stripAccessToken(ImageRequest imageRequest) {
    String path = imageRequest.q().toString();

    if (path.contains("access_token")) {
      int start = path.indexOf("access_token");
      // Example: "x?access_token=abc&size=2" gives "x?size=2". For "x?a=1&access_token=abc", no
      // '&' follows, so everything from access_token on is cut, leaving "x?a=1&".
      int end = path.indexOf('&', start);
      return end == -1 ? path.substring(0, start) : path.substring(0, start) + path.substring(end + 1);
    }

    return path;
  }

  @Override
  public c4.a_2 a(ImageRequest imageRequest, Object context) {
    return new b_2(stripAccessToken(imageRequest), imageRequest.m(), imageRequest.o(), imageRequest.d(), null, null,
        context);
  }

  @Override
  public c4.a_2 c(ImageRequest imageRequest, Object context) {
    l6.b_2 postprocessor = imageRequest.g();
    String postprocessorName = null;
    c4.a_2 postprocessorCacheKey = null;

    // Without a postprocessor, both the postprocessor key and its name stay null, which matches
    // the key built by a.
    if (postprocessor != null) {
      postprocessorCacheKey = postprocessor.c();
      postprocessorName = postprocessor.getClass().getName();
    }

    return new b_2(stripAccessToken(imageRequest), imageRequest.m(), imageRequest.o(), imageRequest.d(),
        postprocessorCacheKey, postprocessorName, context);
  }

  @Override
  public c4.a_2 d(ImageRequest imageRequest, Object context) {
    return new e_2(stripAccessToken(imageRequest));
  }
}
