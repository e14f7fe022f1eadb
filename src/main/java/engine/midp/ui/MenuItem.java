package engine.midp.ui;

/**
 * One entry of a Menu. Flag bit 1 enables the item and bit 2 shows it; labels[0] is drawn.
 */
public final class MenuItem {
    public int id;
    public int flags;
    public String[] labels;
    public MenuItem next = null;

    public MenuItem(int id, int flags, String label) {
        this.id = id;
        this.flags = flags;
        labels = new String[] { label };
    }
}
