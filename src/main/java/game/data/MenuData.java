package game.data;

public interface MenuData {
    /** Frame in menu_shields.png of each shield item: Play, Options, Help, About, More games, Exit. */
    static final int[] SHIELD_FRAMES = { 0, 1, 2, 3, 4, 5 };

    /** Pieces shown per row of the cards screen. Piece 1, the second portal, shares piece 0's card. */
    static final int[][] CARD_ROWS = { { 0, 4, 5 }, { 2, 3, 6 }, { 7, 8 } };
}
