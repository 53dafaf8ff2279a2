package tasks

import java.util.concurrent.Executors

/**
 * Runs small writes off the caller's thread, one after another in the order given.
 */
object TaskRunner {
    private val executor = Executors.newSingleThreadExecutor()

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }
}
