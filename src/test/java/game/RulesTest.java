/*
 * Unit checks of the text, scrolling, animation and menu helpers that the screens rest on, run on
 * new objects without driving the game.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.text.DataReader;
import app.text.TextWrap;
import engine.midp.ui.Animator;
import engine.midp.ui.Menu;
import engine.midp.ui.MenuItem;
import engine.midp.ui.Scroller;

import org.junit.Test;

/** The rules that the screens rest on. */
public class RulesTest {
    @Test
    public void dataReaderSkipsLinesAndEndsWithNull() {
        DataReader reader = new DataReader();
        // Opened with 4, lang.txt gives three lines and then null. The Polish common text is read
        // with its Polish letters intact.
        reader.open("/lang.txt", 4);
        assertEquals("pl", reader.readLine());
        assertEquals("/pl", reader.readLine());
        assertEquals("Polski", reader.readLine());
        assertNull(reader.readLine());
        reader.close();
        reader.open("/pl/common.txt", 1);
        assertEquals("Ładowanie...", reader.readLine());
        reader.close();
    }

    @Test
    public void textWrapBreaksAtSpacesBarsAndLongWords() {
        // With 96 and 12 as sizes, words share a line while they fit, a bar forces a break, and a
        // word too long is cut after eight letters with a hyphen.
        assertArrayEquals(new String[] { "one two", "three" }, TextWrap.wrap("one two three", 96, 12));
        assertArrayEquals(new String[] { "a", "b" }, TextWrap.wrap("a|b", 96, 12));
        assertArrayEquals(new String[] { "abcdefgh-", "ij" }, TextWrap.wrap("abcdefghij", 96, 12));
    }

    @Test
    public void scrollerWrapsAtTotalAndPagesWithinBounds() {
        Scroller marquee = new Scroller();
        // Set up this way, the marquee shows 2 lines at 76. It stays at 0 at 500 ms and through
        // 1200 ms, and moves to 1 only at 1300 ms, with margin 12.
        marquee.setup(88, 0, 24, 12, true, 12, 100, false);
        assertEquals(2, marquee.visible);
        assertEquals(76, marquee.left);
        marquee.total = 3;
        marquee.start(0, 1);
        marquee.update(500);
        assertEquals(0, marquee.position);
        for (int t = 1000; t <= 1200; t += 100) {
            marquee.update(t);
        }
        assertEquals(0, marquee.position);
        marquee.update(1300);
        assertEquals(1, marquee.position);
        assertEquals(12, marquee.margin);

        Scroller help = new Scroller();
        // Over 7 lines, paging moves by 2 and stays between 0 and 4. Forward it goes 2, 4, 4 and
        // back 2, 0, 0, while update alone leaves it at 0.
        help.setup(88, 52, 36, 12, true, 24, 0, true);
        help.total = 7;
        help.start(0, 0);
        help.update(5000);
        assertEquals(0, help.position);
        help.page(1);
        assertEquals(2, help.position);
        help.page(1);
        help.page(1);
        assertEquals(4, help.position);
        help.page(-1);
        help.page(-1);
        help.page(-1);
        assertEquals(0, help.position);
    }

    @Test
    public void animatorLoopsOrHoldsAtItsCount() {
        Animator animator = new Animator();
        // Looping with 2, 100 and 3, the value is 4 at 250 ms and back to 0 at 350 ms. Not looping
        // with a count of 301, it holds at 300. The two-argument setup gives 900 at 900 ms.
        animator.setup(2, 100, 3, true);
        animator.start(1000);
        animator.update(1250);
        assertEquals(4, animator.value);
        animator.update(1350);
        assertEquals(0, animator.value);
        animator.setup(1, 1, 301, false);
        animator.start(0);
        animator.update(900);
        assertEquals(300, animator.value);
        animator.setup(50, 50);
        animator.start(0);
        animator.update(900);
        assertEquals(900, animator.value);
    }

    @Test
    public void menuMovesPastItemsNotEnabledAndShown() {
        Menu menu = new Menu();
        // As visibleCount 3 shows, flags 3 mean shown and enabled, 2 shown only, and 0 neither.
        // Selection skips b and c in both directions and wraps between a and d.
        MenuItem first = menu.add(0, 3, "a");
        menu.add(1, 2, "b");
        menu.add(2, 0, "c");
        MenuItem last = menu.add(3, 3, "d");
        assertEquals(3, menu.visibleCount());
        menu.selectNext();
        assertSame(last, menu.selected);
        menu.selectNext();
        assertSame(first, menu.selected);
        menu.selectPrevious();
        assertSame(last, menu.selected);
        menu.selectPrevious();
        assertSame(first, menu.selected);
    }
}
