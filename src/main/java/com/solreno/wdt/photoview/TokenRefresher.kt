package com.solreno.wdt.photoview

/**
 * The photo view's token refresher: LivePhotoView's refreshAccessToken (a token from the app's
 * TokenStore, a new one when forced, handed to the callback; a failure sent as topError).
 */
typealias TokenRefresher = LivePhotoView.Companion
