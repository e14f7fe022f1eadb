package engine.midp.ui;

/**
 * A value that grows by step every interval ms from start. With a count it stays within count
 * steps, looping or held at the last one.
 */
public final class Animator {
    public int value;
    private int step;
    private int interval;
    private int count;
    private boolean loop;
    private long start;

    /** No end. */
    public final void setup(int step, int interval) {
        setup(step, interval, 0, false);
    }

    public final void setup(int step, int interval, int count, boolean loop) {
        this.step = step;
        this.interval = interval;
        this.count = count;
        this.loop = loop;
        value = 0;
    }

    public final void start(long time) {
        start = time;
        value = 0;
    }

    public final void update(long time) {
        int steps = (int) ((time - start) / interval);
        if (count > 0) {
            if (loop) {
                steps %= count;
            } else if (steps > count - 1) {
                steps = count - 1;
            }
        }
        value = steps * step;
    }
}
