/*
 * Holds fixed integer tables for game code in the same package, with every field static final and
 * package-private. Only fightTimings is built by a method, buildFightTimings, which runs once
 * during class initialization. fightTimings and fightFrames both have eight entries, so one index
 * can address both.
 */
package game;

public final class LevelTables {
    /**
     * beamSources, beamSizes and beamPositions each hold eight values, so the same index range of
     * 0 to 7 reads all three in step.
     */
    static final int[] beamSources = { 0, 0, 59, 0, 0, 39, 59, 39 };

    static final int[] beamSizes = { 58, 39, 32, 23, 59, 39, 32, 25 };

    static final int[] beamPositions = { 54, 178, 82, 109, 158, 179, 157, 108 };

    /**
     * Fields initialize in textual order, so buildFightTimings must not read fightFrames or
     * pieceFrames, which are still null when it runs.
     */
    static final int[][][] fightTimings = buildFightTimings();

    /**
     * Each entry pairs a row of six offsets with a row of six sizes, and the offsets step by the
     * matching size in two groups of three: in entry 0 that gives 0, 34, 68 for size 34 and 0, 44,
     * 88 for size 44.
     */
    static final int[][][] fightFrames = {
            { { 0, 34, 68, 0, 44, 88 }, { 34, 34, 34, 44, 44, 44 } },
            { { 66, 33, 0, 0, 37, 74 }, { 33, 33, 33, 37, 37, 37 } },
            { { 0, 46, 92, 0, 43, 86 }, { 46, 46, 46, 43, 43, 43 } },
            { { 0, 41, 82, 0, 49, 98 }, { 41, 41, 41, 49, 49, 49 } },
            { { 0, 45, 90, 0, 53, 106 }, { 45, 45, 45, 53, 53, 53 } },
            { { 0, 40, 80, 0, 42, 84 }, { 40, 40, 40, 42, 42, 42 } },
            { { 0, 48, 96, 120, 60, 0 }, { 48, 48, 48, 60, 60, 60 } },
            { { 0, 24, 48, 0, 24, 48 }, { 24, 24, 24, 24, 24, 24 } } };

    /**
     * Four sets of four frames, each pairing two offsets with two sizes; frames 0 and 2 match, as
     * do frames 1 and 3, and frame 1's offsets are two and three times the size, such as 46 and 69
     * for size 23.
     */
    static final int[][][][] pieceFrames = {
            {
                    { { 0, 23 }, { 23, 23 } },
                    { { 46, 69 }, { 23, 23 } },
                    { { 0, 23 }, { 23, 23 } },
                    { { 46, 69 }, { 23, 23 } } },
            {
                    { { 0, 27 }, { 27, 27 } },
                    { { 54, 81 }, { 27, 27 } },
                    { { 0, 27 }, { 27, 27 } },
                    { { 54, 81 }, { 27, 27 } } },
            {
                    { { 0, 32 }, { 32, 32 } },
                    { { 64, 96 }, { 32, 32 } },
                    { { 0, 32 }, { 32, 32 } },
                    { { 64, 96 }, { 32, 32 } } },
            {
                    { { 0, 40 }, { 40, 40 } },
                    { { 80, 120 }, { 40, 40 } },
                    { { 0, 40 }, { 40, 40 } },
                    { { 80, 120 }, { 40, 40 } } } };

    /**
     * Each call builds a new array of eight identical entries, each pairing a three-value row with
     * a two-value row.
     */
    static int[][][] buildFightTimings() {
        return new int[][][] {
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } },
                { { 3, 200, 1 }, { 3, 250 } } };
    }
}
