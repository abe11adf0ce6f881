package timeout;

/**
 * Thread that lasts the given time: it sleeps for that many milliseconds, then ends.
 */
public class TimeoutThread extends Thread {
    private final int milliseconds;

    public TimeoutThread(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Interrupted: the timeout ends early
        }
    }
}
