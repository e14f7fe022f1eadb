package game;

public interface GameConstants {
    /** Frame in pieces.png of each hero; also its row of the fight tables. */
    static final int[] HERO_FRAMES = { 0, 1, 2, 3 };

    /** Frame in pieces.png of each piece, -1 for none; frames 0-7 also index the fight tables. */
    static final int[] PIECE_FRAMES = { -1, -1, 4, 5, -1, -1, 6, 7, 8 };

    /**
     * The {level, cell} each tutorial step has the hero reach on the tutorial level, {-1, -1} for
     * a step with none: walking, ladders, portals, traps and cards, a fight, the treasure, the bars.
     */
    static final int[][] TUTORIAL_CELLS = {
            { -1, -1 }, { -1, -1 }, { 0, 1 }, { -1, -1 }, { -1, -1 }, { 0, 4 }, { -1, -1 }, { 0, 7 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { 0, 8 }, { 1, 8 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { 1, 2 }, { -1, -1 }, { 2, 15 }, { 2, 11 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { 2, 10 }, { 2, 9 }, { 2, 8 }, { -1, -1 }, { 2, 13 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { 2, 4 }, { 2, 0 }, { 1, 0 }, { 1, 1 },
            { 1, 5 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { 2, 2 }, { -1, -1 },
            { 2, 3 }, { -1, -1 }, { 2, 7 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 } };
}
