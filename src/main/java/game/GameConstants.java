package game;

public interface GameConstants {
    /** Frame in pieces.png of each hero; also its row of the fight tables. */
    static final int[] HERO_FRAMES = { 0, 1, 2, 3 };

    /** Frame in pieces.png of each piece, -1 for none; frames 0-7 also index the fight tables. */
    static final int[] PIECE_FRAMES = { -1, -1, 4, 5, -1, -1, 6, 7, 8 };

    /** The {level, cell} each tutorial step asks the hero to reach, {-1, -1} for none. */
    static final int[][] TUTORIAL_CELLS = {
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 },
            { -1, -1 }, { -1, -1 } };
}
