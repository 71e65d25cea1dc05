/*
 * The stop switch of one task. Work checks checkActive between steps, which throws
 * ControlException once the task is stopped; pause sleeps in a way that a stop cuts short.
 */
package soltenix.interfaces.engine;

public final class RuntimeExecutionControl {
    private final String taskId;
    private boolean stopped;

    public RuntimeExecutionControl(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public synchronized void checkActive() {
        if (stopped) {
            throw new ControlException("Task " + taskId + " was stopped");
        }
    }

    /**
     * Waits for the given time unless the task is stopped first, and then throws. An interrupt
     * restores the thread's flag and counts as a stop of this wait.
     */
    public synchronized void pause(long millis) {
        long deadline = System.currentTimeMillis() + Math.max(0, millis);
        checkActive();
        for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new ControlException("Task " + taskId + " was interrupted");
            }
            checkActive();
        }
    }

    public static final class ControlException extends RuntimeException {
        public ControlException(String message) {
            super(message);
        }
    }
}
