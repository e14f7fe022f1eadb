package game;

/**
 * The rival of a versus level. It starts on the hero's cell and steps one cell nearer the treasure
 * at a time, along its own map of distances.
 */
public final class Opponent {
    public int level;
    public int cell;
    /** Its distance to the treasure at the start. */
    public int timeLimit;
    byte[][] timers;
    private Board board;

    public Opponent(Board board) {
        this.board = board;
        level = board.cursorLevel;
        cell = board.cursorCell;
        timers = board.distances(board.pieceLevels[8], board.pieceCells[8]);
        timeLimit = timers[level][cell];
    }

    /** One step to a cell one nearer the treasure; true when it stands on the treasure. */
    public boolean step() {
        int[] links = board.links(level, cell);
        for (int i = 0; i < links.length && timers[level][cell] > 0; i++) {
            if (timers[links[i] >> 8][links[i] & 0xFF] == timers[level][cell] - 1) {
                level = links[i] >> 8;
                cell = links[i] & 0xFF;
                break;
            }
        }
        return timers[level][cell] == 0;
    }
}
