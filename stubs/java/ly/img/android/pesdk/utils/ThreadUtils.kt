// Stand-in for the editor SDK's ThreadUtils (the SDK is not served): main-thread posting and one
// worker thread. The GL render lock guards a renderer that is not here, so it holds nothing.
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class ThreadUtils {
    abstract class MainThreadRunnable : Runnable

    abstract class SequencedThreadRunnable(id: String?) : Runnable {
        operator fun invoke() = run()
    }

    class Worker {
        private val executor = Executors.newSingleThreadExecutor()

        fun addTask(task: SequencedThreadRunnable) {
            executor.execute(task)
        }
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private val sharedWorker by lazy { Worker() }

        @JvmStatic
        fun runOnMainThread(runnable: MainThreadRunnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
        }

        @JvmStatic
        fun postToMainThread(runnable: Runnable) {
            mainHandler.post(runnable)
        }

        @JvmStatic
        fun getWorker() = sharedWorker

        @JvmStatic
        fun acquireGlRender() {}

        @JvmStatic
        fun saveReleaseGlRender() {}
    }
}
