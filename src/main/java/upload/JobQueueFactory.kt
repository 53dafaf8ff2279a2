package upload

import cached.CachedJobQueue
import config.Configuration
import jobqueue.JobQueue
import jobqueue.QueueFactory
import persistent.PersistentJobQueue

class JobQueueFactory : QueueFactory {
    /**
     * Both factory methods build the same cached persistent queue.
     */
    override fun createPersistentQueue(configuration: Configuration, sessionId: Long): JobQueue {
        return CachedJobQueue(PersistentJobQueue(configuration, sessionId))
    }

    override fun createNonPersistent(configuration: Configuration, sessionId: Long): JobQueue {
        return CachedJobQueue(PersistentJobQueue(configuration, sessionId))
    }
}
