/*
 * Supplies the job library's queues. Both the persistent and the non-persistent methods build the
 * same thing: a SimpleInMemoryPriorityQueue, imported under the name PersistentJobQueue, created
 * for the given configuration and session id and wrapped in a CachedJobQueue.
 */
package upload

import com.birbit.android.jobqueue.cachedQueue.CachedJobQueue
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.JobQueue
import com.birbit.android.jobqueue.QueueFactory
import com.birbit.android.jobqueue.inMemoryQueue.SimpleInMemoryPriorityQueue as PersistentJobQueue

class JobQueueFactory : QueueFactory {
    override fun createPersistentQueue(configuration: Configuration, sessionId: Long): JobQueue {
        return CachedJobQueue(PersistentJobQueue(configuration, sessionId))
    }

    override fun createNonPersistent(configuration: Configuration, sessionId: Long): JobQueue {
        return CachedJobQueue(PersistentJobQueue(configuration, sessionId))
    }
}
