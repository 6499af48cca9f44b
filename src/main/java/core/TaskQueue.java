/*
 * Wraps each posted Runnable in an Entry that carries its priority and a sequence number, and
 * hands it to a fixed-size thread pool whose priority queue orders the waiting entries. An owner
 * key maps to its latest waiting entry, so posting again for the same owner pulls the earlier
 * entry out of the queue.
 */
package core;

import tasks.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Runs posted work on background threads, highest priority first, then in posting order. */
public class TaskQueue {
    private final AtomicLong sequence = new AtomicLong();
    private final Map<Object, Entry> waiting = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor executor;

    public TaskQueue(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), r -> {
            Thread thread = new Thread(r, "MapTasks");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // Idle threads end after 10 seconds, and new ones start when work arrives.
        executor.allowCoreThreadTimeOut(true);
    }

    public void post(Runnable task, int priority) {
        post(task, priority, null);
    }

    /** A task posted for an owner replaces that owner's task still waiting, which is cancelled. */
    public void post(Runnable task, int priority, Object owner) {
        Entry entry = new Entry(task, priority, owner);
        Entry old = owner == null ? null : waiting.put(owner, entry);
        // remove succeeds only while the old entry still waits in the queue; an entry already
        // running is left alone.
        if (old != null && executor.remove(old) && old.task instanceof Task)
            ((Task) old.task).cancel();
        executor.execute(entry);
    }

    private class Entry implements Runnable, Comparable<Entry> {
        final Runnable task;
        final int priority;
        final Object owner;
        final long order = sequence.incrementAndGet();

        Entry(Runnable task, int priority, Object owner) {
            this.task = task;
            this.priority = priority;
            this.owner = owner;
        }

        @Override
        public void run() {
            // The two-argument remove drops the mapping only if it still points at this entry, so
            // a newer replacement stays registered.
            if (owner != null)
                waiting.remove(owner, this);
            if (!(task instanceof Task) || ((Task) task).isValid())
                task.run();
        }

        @Override
        public int compareTo(Entry o) {
            // Higher priority runs first, and ties go by posting order. So priority 5 runs before
            // priority 2, and two priority 3 tasks keep the order they were posted in.
            return priority != o.priority ? Integer.compare(o.priority, priority) : Long.compare(order, o.order);
        }
    }
}
