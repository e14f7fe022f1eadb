package engine.midp.ui;

/**
 * A menu whose items stand at x,y pairs in list order.
 */
public final class IconMenu extends Menu {
    public int[] positions;

    public IconMenu(int[] positions) {
        this.positions = positions;
    }

    public final int selectedIndex() {
        int index = 0;
        for (MenuItem item = first; item != null && item != selected; item = item.next) {
            index++;
        }
        return index;
    }
}
