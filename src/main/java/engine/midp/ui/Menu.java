package engine.midp.ui;

/**
 * A linked list of items with one selected. Moving skips items that are not both enabled and
 * shown, and wraps at either end.
 */
public class Menu {
    public MenuItem first = null;
    public MenuItem selected = null;
    public int size = 0;

    public final MenuItem add(int id, int flags, String label) {
        MenuItem item = new MenuItem(id, flags, label);
        if (first == null) {
            first = item;
            selected = item;
        } else {
            MenuItem last = first;
            while (last.next != null) {
                last = last.next;
            }
            last.next = item;
        }
        size++;
        return item;
    }

    /** The item with this id, or null. */
    public final MenuItem item(int id) {
        MenuItem item = first;
        while (item != null && item.id != id) {
            item = item.next;
        }
        return item;
    }

    /** Items with flag bit 2, the ones drawn. */
    public final int visibleCount() {
        int count = 0;
        for (MenuItem item = first; item != null; item = item.next) {
            if ((item.flags & 2) == 2) {
                count++;
            }
        }
        return count;
    }

    public final void selectNext() {
        MenuItem item = selected;
        for (int n = 0; n < size; n++) {
            item = item.next != null ? item.next : first;
            if ((item.flags & 3) == 3) {
                selected = item;
                return;
            }
        }
    }

    public final void selectPrevious() {
        MenuItem previous = null;
        // The last usable item before the selection, else the last usable one in the list.
        for (MenuItem item = first; item != null; item = item.next) {
            if (item == selected && previous != null) {
                break;
            }
            if ((item.flags & 3) == 3 && item != selected) {
                previous = item;
            }
        }
        if (previous != null) {
            selected = previous;
        }
    }
}
