/*
 * Builds a main-looper Handler that posts asynchronous messages and publishes it, wrapped in
 * HandlerContext, as a shared dispatcher. createHandler tries three ways of making an asynchronous
 * Handler, chosen by API level and by what reflection finds, and otherwise returns a plain
 * Handler.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainHandler {

    @JvmField
    val mainDispatcher: MainDispatcherBase? = runCatching {
        HandlerContext(handler = createHandler(Looper.getMainLooper(), async = true))
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // API 28 and later expose Handler.createAsync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
            }
            // Older API levels: look up the asynchronous constructor reflectively.
            val constructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
            } catch (e: NoSuchMethodException) {
                // Without the three-argument constructor the handler posts ordinary synchronous
                // messages.
                return Handler(looper)
            }
            return constructor.newInstance(looper, null, true)
        }
        return Handler(looper)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
