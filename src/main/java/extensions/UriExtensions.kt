package extensions

import android.net.Uri

/** The Uri a string names; [Uri.EMPTY] for a missing or blank one. */
fun String?.parseUri(): Uri = if (isNullOrBlank()) Uri.EMPTY else Uri.parse(this)
