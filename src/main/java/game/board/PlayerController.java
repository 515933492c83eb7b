/*
 * Turns player input codes into moves on the counter board and keeps a ghost copy of the current
 * piece resting where it would land. hasPending handles presses while the board state is 2 or 4
 * and records whether phase 2 mirrors the controls. isBlocked and onEvent reuse that recorded flag
 * for releases and repeats. Every move or rotation re-drops the ghost, and handleCommand with code
 * 2 rebuilds it from the new current piece.
 */
package game.board;

import app.audio.TurnController;

public final class PlayerController extends TurnController {

    /**
     * Copy of the current piece moved to its landing spot; getListener returns it.
     */
    private Piece ghostPiece;
    /**
     * Set by each hasPending call from the phase; isBlocked and onEvent read whatever value was
     * set last.
     */
    private boolean mirrored;

    public final boolean isBlocked(int i) {
        // Codes 2 and 15 end soft drop and count as handled; every other code returns false.
        boolean consumed = true;
        if (this.mirrored) {
            i = inverse(i);
        }
        switch (i) {
            case 2:
            case 15: {
                this.counter.setSoftDrop(false);
            }
            break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public final boolean hasPending(int i) {
        final int state = this.counter.getState();
        if (state != 2 && state != 4) {
            return false;
        }

        boolean consumed = true;
        this.mirrored = (this.getPhase() == 2);
        if (this.mirrored) {
            i = inverse(i);
        }
        switch (i) {
            case 2:
            case 15: {
                this.counter.setSoftDrop(true);
            }
            break;
            case 4:
            case 13: {
                this.counter.movePiece(1);
                updateGhost();
            }
            break;
            case 1:
            case 9:
                this.counter.hardDrop();
                break;
            case 7:
                // Hold is refused in phase 3 and on a linked channel, yet the code is still
                // reported as handled.
                if (this.getPhase() != 3 && !super.channel.isLinked()) {
                    this.counter.holdPiece();
                }
                break;
            case 3:
            case 11: {
                this.counter.movePiece(0);
                updateGhost();
            }
            break;
            case 8:
            case 16:
            case 17: {
                this.counter.movePiece(3);
                // Rotations copy the new rotation to the ghost before re-dropping it, because
                // updateGhost copies only the position.
                syncGhostRotation();
                super.setFlag(14);
            }
            break;
            case 12:
            case 20:
            case 14:
            case 10:
            case 18: {
                this.counter.movePiece(2);
                syncGhostRotation();
                super.setFlag(14);
            }
            break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public final void onEvent(int i) {
        if (this.counter.getState() != 2 && this.counter.getState() != 4) {
            return;
        }

        // Only the two horizontal moves repeat here, and the mirror flag from the last hasPending
        // call still applies.
        if (this.mirrored) {
            i = inverse(i);
        }
        switch (i) {
            case 3:
            case 11: {
                this.counter.movePiece(0);
                updateGhost();
            }
            return;
            case 4:
            case 13: {
                this.counter.movePiece(1);
                updateGhost();
            }
            break;
        }
    }

    @Override
    public final void handleCommand(final int i, final int i1, final int i2) {
        if (i == 2) {
            // The ghost becomes a copy of the new piece that keeps the ghost's own board, and is
            // then dropped.
            final Piece temp = this.counter.copyPieceKeepBoard(this.ghostPiece, this.counter.getCurrentPiece());
            this.ghostPiece = temp;
            updateGhost();
        }
        super.handleCommand(i, i1, i2);
    }

    public final Piece getListener() {
        return this.ghostPiece;
    }

    // moves the ghost to the current piece and lets it fall
    private void updateGhost() {
        final short row = this.counter.getCurrentPiece().row;
        final short column = this.counter.getCurrentPiece().column;
        this.ghostPiece.setPosition(column, row);
        while (this.ghostPiece.fall()) {
            // intentional empty body
        }
    }

    private void syncGhostRotation() {
        final Piece ghost = this.ghostPiece;
        ghost.rotation = this.counter.getCurrentPiece().rotation;
        updateGhost();
    }

    /**
     * Swaps the hard-drop and soft-drop codes and the two move directions: 1 or 9 becomes 2, 2 or
     * 15 becomes 1, 3 or 11 becomes 4, and 4 or 13 becomes 3. Any other code passes through
     * unchanged.
     */
    private static int inverse(int i) {
        switch (i) {
            case 1:
            case 9: {
                i = 2;
            }
            break;
            case 2:
            case 15: {
                i = 1;
            }
            break;
            case 3:
            case 11: {
                i = 4;
            }
            break;
            case 4:
            case 13: {
                i = 3;
            }
            break;
        }
        return i;
    }

    public PlayerController(final Channel channel, final byte b) {
        super(channel, (byte) 0);
    }

    // executes a game command
    public final void handleCommandSimple(int index, int dir) {
        handleCommand(index, dir, -1);
    }
}
