/*
 * Measures time in wall-clock milliseconds from startTime, where a startTime of 0 means stopped.
 * setDuration and restart start it, and isExpired turns true once duration milliseconds have
 * passed. checkAndRestart gives a repeating period, and consumeTick instead uses duration as a
 * counter that loses one per second.
 */
package unnamed;

public class CountdownTimer {
    int duration;
    long startTime;

    public void restart() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Returns true once per expiry and starts a new period, so calling it each frame fires about
     * once every duration milliseconds.
     */
    public boolean checkAndRestart() {
        if (!isExpired()) {
            return false;
        }
        restart();
        return true;
    }

    public void setDuration(int time) {
        this.duration = time;
        restart();
    }

    /**
     * Sets startTime to 0, which isRunning treats as stopped, so isExpired stays false until the
     * timer is started again.
     */
    public void reset() {
        this.duration = 0;
        this.startTime = 0L;
    }

    public boolean isRunning() {
        if (this.startTime != 0) {
            return true;
        }
        return false;
    }

    public boolean isExpired() {
        return isRunning() && System.currentTimeMillis() >= this.startTime + ((long) this.duration);
    }

    public int getDuration() {
        return this.duration;
    }

    public int elapsed() {
        return (int) (System.currentTimeMillis() - this.startTime);
    }

    // counts the duration down by one once more than a second has passed
    public int consumeTick() {
        if (elapsed() > 1000) {
            this.startTime = System.currentTimeMillis();
            // The post-decrement returns the value from before the step, clamped at 0. For
            // example, duration 5 after 1.2 s returns 5 and leaves 4.
            return Math.max(0, this.duration--);
        }
        return Math.max(0, this.duration);
    }

    public CountdownTimer() {
    }

    public CountdownTimer(int time) {
        setDuration(time);
    }
}
