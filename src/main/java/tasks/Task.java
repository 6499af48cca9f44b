package tasks;

/** Work posted to a map queue, which may be called off before it runs. */
public interface Task extends Runnable {
    /**
     * Reports whether the task should still run.
     */
    boolean isValid();

    /**
     * Calls the task off if it has not run yet.
     */
    void cancel();
}
