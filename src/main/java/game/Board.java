package game;

import app.text.DataReader;

/**
 * One level being played: three floors of cells, the hero and the nine pieces. The layout of
 * walls and ladders comes from /levels.txt and is the same for every level; each level record
 * places the hero and the pieces.
 */
public final class Board {
    /** What the fortress screen is doing; see GameState.updateFortress. */
    public static int state;
    /** The wall flag of the move under way, 0 for a climb or a portal travel. */
    public static int direction;
    /** The guardians' ranks: a hero wins when its number is at least the rank. */
    private static final int[] RANKS = { -1, -1, 0, 1, -1, -1, 2, 3, -1 };
    public int levelCount;
    public int[] levelWidths;
    public int[] levelHeights;
    public byte[][] baseTiles;
    /** What the hero has seen: 0, or baseTiles | 0x80. */
    public byte[][] tiles;
    public int[] pieceLevels = new int[9];
    public int[] pieceCells = new int[9];
    /** -1 not in this level, 0 not seen, 1 seen, 2 done. */
    public int[] pieceStates = new int[9];
    public int cursorLevel;
    public int cursorCell;
    public int targetLevel;
    public int targetCell;
    public int heroIndex = -1;
    public boolean[] unlocked = new boolean[4];
    public int outcome;
    public int timeLeft;
    public int levelScore;
    public int extraScore;
    public int scoreDelta;
    public byte[][] cellTimers = null;
    public int timeLimit = 1;
    public Opponent opponent = null;
    /** Per level: the hero's floor and cell, then each piece's floor and cell. */
    private int[][] records;

    public Board() {
        DataReader reader = new DataReader();
        reader.open("/levels.txt", 0);
        levelCount = Integer.parseInt(reader.readLine().trim());
        levelWidths = new int[levelCount];
        levelHeights = new int[levelCount];
        baseTiles = new byte[levelCount][];
        tiles = new byte[levelCount][];
        for (int i = 0; i < levelCount; i++) {
            int[] size = numbers(reader.readLine());
            levelWidths[i] = size[0];
            levelHeights[i] = size[1];
            int[] flags = numbers(reader.readLine());
            baseTiles[i] = new byte[flags.length];
            tiles[i] = new byte[flags.length];
            for (int j = 0; j < flags.length; j++) {
                baseTiles[i][j] = (byte) flags[j];
            }
        }
        records = new int[Integer.parseInt(reader.readLine().trim())][];
        for (int i = 0; i < records.length; i++) {
            records[i] = numbers(reader.readLine());
        }
        reader.close();
        unlocked[0] = true;
    }

    /** The numbers of a line, separated by spaces. */
    static int[] numbers(String line) {
        int[] values = new int[line.length() / 2 + 1];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (start >= 0) {
                    values[count++] = Integer.parseInt(line.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** Level records: record 0 is the tutorial, record k + 1 level k. */
    public int recordCount() {
        return records.length;
    }

    /** Sets up a level record for a hero: nothing seen, full time, no score. */
    public void start(int record, int hero) {
        int[] values = records[record];
        heroIndex = hero;
        cursorLevel = values[0];
        cursorCell = values[1];
        targetLevel = cursorLevel;
        targetCell = cursorCell;
        for (int i = 0; i < 9; i++) {
            pieceLevels[i] = values[2 + (i << 1)];
            pieceCells[i] = values[3 + (i << 1)];
            pieceStates[i] = pieceLevels[i] < 0 ? -1 : 0;
        }
        for (int i = 0; i < levelCount; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                tiles[i][j] = 0;
            }
        }
        outcome = 0;
        timeLeft = 180;
        levelScore = 0;
        extraScore = 0;
        scoreDelta = 0;
        cellTimers = null;
        timeLimit = 1;
        opponent = null;
        direction = 0;
        reveal();
    }

    /**
     * The cell one step from a cell in a wall direction (1 row - 1, 2 row + 1, 4 column + 1, 8
     * column - 1), or -1 when a wall or the floor's edge is in the way.
     */
    public int neighbour(int level, int cell, int dir) {
        int width = levelWidths[level];
        int column = cell % width;
        int row = cell / width;
        if ((baseTiles[level][cell] & dir) != 0) {
            return -1;
        }
        switch (dir) {
            case 1:
                row--;
                break;
            case 2:
                row++;
                break;
            case 4:
                column++;
                break;
            case 8:
                column--;
                break;
            default:
                return -1;
        }
        if (column < 0 || row < 0 || column >= width || row >= levelHeights[level]) {
            return -1;
        }
        return row * width + column;
    }

    /** Aims a step from the hero's cell; false when it is blocked. */
    public boolean aim(int dir) {
        int cell = neighbour(cursorLevel, cursorCell, dir);
        if (cell < 0) {
            return false;
        }
        targetLevel = cursorLevel;
        targetCell = cell;
        return true;
    }

    /** The cell with the same column and row on the floor above. */
    public int cellAbove(int level, int cell) {
        int width = levelWidths[level];
        return cell / width * levelWidths[level + 1] + cell % width;
    }

    /** The cell with the same column and row on the floor below. */
    public int cellBelow(int level, int cell) {
        int width = levelWidths[level];
        return cell / width * levelWidths[level - 1] + cell % width;
    }

    /**
     * Aims at the other end of the ladder or, on a seen portal, at the other portal; false when
     * the hero's cell has neither.
     */
    public boolean aimUse() {
        byte flags = baseTiles[cursorLevel][cursorCell];
        int piece = cursorPiece();
        if ((flags & 0x20) != 0) {
            targetCell = cellAbove(cursorLevel, cursorCell);
            targetLevel = cursorLevel + 1;
        } else if ((flags & 0x10) != 0) {
            targetCell = cellBelow(cursorLevel, cursorCell);
            targetLevel = cursorLevel - 1;
        } else if (piece == 0 || piece == 1) {
            targetLevel = pieceLevels[1 - piece];
            targetCell = pieceCells[1 - piece];
        } else {
            return false;
        }
        return true;
    }

    /** Moves the hero to the target and reveals around it. */
    public void arrive() {
        cursorLevel = targetLevel;
        cursorCell = targetCell;
        reveal();
    }

    /**
     * Shows the hero's cell and the neighbours reachable from it without a wall; a piece on a
     * shown cell is seen.
     */
    public void reveal() {
        for (int dir = 0; dir <= 8; dir = dir == 0 ? 1 : dir << 1) {
            int cell = dir == 0 ? cursorCell : neighbour(cursorLevel, cursorCell, dir);
            if (cell >= 0) {
                tiles[cursorLevel][cell] = (byte) (baseTiles[cursorLevel][cell] | 0x80);
                for (int i = 0; i < 9; i++) {
                    if (pieceStates[i] == 0 && pieceLevels[i] == cursorLevel && pieceCells[i] == cell) {
                        pieceStates[i] = 1;
                    }
                }
            }
        }
    }

    /** The seen piece on the hero's cell, else 9. */
    public int cursorPiece() {
        for (int i = 0; i < 9; i++) {
            if (pieceStates[i] == 1 && pieceLevels[i] == cursorLevel && pieceCells[i] == cursorCell) {
                return i;
            }
        }
        return 9;
    }

    /** Whether the hero beats a guardian. */
    public boolean beats(int guardian) {
        return heroIndex >= RANKS[guardian];
    }

    public static boolean isGuardian(int piece) {
        return piece < 9 && RANKS[piece] >= 0;
    }

    /** Hero h is unlocked when at least 3 * h levels have a score; true when one was unlocked now. */
    public boolean unlock(int[] levelScores) {
        int won = 0;
        for (int i = 0; i < levelScores.length; i++) {
            if (levelScores[i] > 0) {
                won++;
            }
        }
        boolean changed = false;
        for (int h = 0; h < unlocked.length; h++) {
            if (!unlocked[h] && won >= 3 * h) {
                unlocked[h] = true;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Each cell's distance in moves to a cell, walls, ladders and portal travel counted; -1 where
     * it cannot be reached.
     */
    public byte[][] distances(int level, int cell) {
        byte[][] result = new byte[levelCount][];
        for (int i = 0; i < levelCount; i++) {
            result[i] = new byte[baseTiles[i].length];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = -1;
            }
        }
        int[] queue = new int[64];
        int head = 0;
        int tail = 0;
        result[level][cell] = 0;
        queue[tail++] = level << 8 | cell;
        while (head < tail) {
            int l = queue[head] >> 8;
            int c = queue[head++] & 0xFF;
            int[] links = links(l, c);
            for (int i = 0; i < links.length; i++) {
                int nl = links[i] >> 8;
                int nc = links[i] & 0xFF;
                if (result[nl][nc] < 0) {
                    result[nl][nc] = (byte) (result[l][c] + 1);
                    queue[tail++] = links[i];
                }
            }
        }
        return result;
    }

    /** The cells one move away, each as level << 8 | cell. */
    public int[] links(int level, int cell) {
        int[] found = new int[6];
        int count = 0;
        for (int dir = 1; dir <= 8; dir <<= 1) {
            int next = neighbour(level, cell, dir);
            if (next >= 0) {
                found[count++] = level << 8 | next;
            }
        }
        if ((baseTiles[level][cell] & 0x20) != 0) {
            found[count++] = level + 1 << 8 | cellAbove(level, cell);
        }
        if ((baseTiles[level][cell] & 0x10) != 0) {
            found[count++] = level - 1 << 8 | cellBelow(level, cell);
        }
        for (int i = 0; i < 2; i++) {
            if (pieceStates[i] >= 0 && pieceStates[1 - i] >= 0 && pieceLevels[i] == level && pieceCells[i] == cell) {
                found[count++] = pieceLevels[1 - i] << 8 | pieceCells[1 - i];
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }
}
