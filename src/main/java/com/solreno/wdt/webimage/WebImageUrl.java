package com.solreno.wdt.webimage;

import com.bumptech.glide.load.model.GlideUrl;

class WebImageUrl extends GlideUrl {
  WebImageUrl(String url) {
    super(url);
  }

  @Override
  public String getCacheKey() {
    String url = this.toStringUrl();
    // The cache key drops "access_token" up to and including the next "&". For example,
    // "a?x=1&access_token=abc" gives "a?x=1&", so a changed token reuses the cached image.
    int index = url.indexOf("access_token");
    if (index != -1) {
      int end = url.indexOf('&', index);
      url = end == -1 ? url.substring(0, index) : url.substring(0, index) + url.substring(end + 1);
    }
    return url;
  }
}
