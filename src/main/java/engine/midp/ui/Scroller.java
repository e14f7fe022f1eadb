package engine.midp.ui;

/**
 * A text box of lines or a one-line marquee of characters. position counts steps (lines or
 * characters) and offset the pixels into the next one. A manual scroller moves only by page.
 */
public final class Scroller {
    public int anchorX;
    public int top;
    public int extent;
    public int step;
    public boolean centered;
    public int speed;
    public int interval;
    public boolean manual;
    public int visible;
    public int left;
    public int total;
    public int length;
    public int position;
    public int offset;
    public int margin;
    public boolean dirty = true;
    private long nextTime;

    public final void setup(int anchorX, int top, int extent, int step, boolean centered, int speed, int interval,
            boolean manual) {
        this.anchorX = anchorX;
        this.top = top;
        this.extent = extent;
        this.step = step;
        this.centered = centered;
        this.speed = speed;
        this.interval = interval;
        this.manual = manual;
        visible = extent / step;
        left = centered ? anchorX - extent / 2 : anchorX;
    }

    /** Back to the first step; scrolling begins after pause seconds. */
    public final void start(long time, int pause) {
        position = 0;
        offset = 0;
        margin = 0;
        nextTime = time + pause * 1000L;
        dirty = true;
    }

    /** Moves speed pixels every interval ms while the content is longer than the box. */
    public final void update(long time) {
        if (manual || total <= visible || time < nextTime) {
            return;
        }
        offset += speed;
        while (offset >= step) {
            offset -= step;
            position++;
            if (position >= total) {
                position = 0;
            }
        }
        margin = position * step;
        nextTime = time + interval;
        dirty = true;
    }

    /** Moves a manual scroller a page (speed / step lines) back (-1) or on (1). */
    public final void page(int direction) {
        position += direction * (speed / step);
        if (position > total - visible) {
            position = total - visible;
        }
        if (position < 0) {
            position = 0;
        }
        dirty = true;
    }
}
