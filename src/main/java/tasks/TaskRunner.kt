/*
 * Each task runs on the caller's thread while holding the object's lock, so concurrent callers
 * wait their turn.
 */
package tasks

/**
 * Runs the stored-route writes one after another, in the order given. Each has landed when
 * execute returns, since the route search reads the routes right after writing them.
 */
object TaskRunner {
    @Synchronized
    fun execute(task: () -> Unit) {
        task()
    }
}
