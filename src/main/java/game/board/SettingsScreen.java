/*
 * Settings page that shows four game-state options in selection menus and writes them back as the
 * player changes them. setupPage sets each menu from the shared state, with choice 0 meaning on,
 * and then runs the parent setup. onCommand reads the changed menu, updates the state and gives
 * immediate sound or vibration feedback. Commands it does not handle are passed to the parent
 * page.
 */
package game.board;

import app.engine.Checkbox;
import app.engine.ListMenu;
import app.engine.SelectionMenu;
import app.engine.VibrationHelper;

public final class SettingsScreen extends GameScreen2 {
    /**
     * When set, store entries 9 and 10 are deactivated and the first selected row is 1 instead of
     * 0.
     */
    private boolean hardMode;

    public final boolean onCommand(int i) {
        final TetrisGame g = TetrisGame.getInstance();
        boolean v0 = true;
        final SoundController ticker = TetrisGame.getInstance().getTicker();
        switch (i) {
            // Each handled command reads the selector in the second child of one menu row, where
            // index 0 means enabled.
            case 0x00000011: {
                g.getGameState().ghostEnabled = ((SelectionMenu) ((SelectionMenu) super.target).getItem(4).getChild(1)).selectedIndex == 0;
            }
            break;
            case 0x00000010: {
                final byte mode = (byte) ((SelectionMenu) ((SelectionMenu) super.target).getItem(3).getChild(1)).selectedIndex;
                final Channel state = g.getGameState();
                // Switching into progress mode 2 clears all six completion flags; choosing the
                // current mode again changes nothing.
                if (state.progressMode != mode) {
                    if (mode == 2) {
                        for (int j = 0; j < 6; j++) {
                            state.modeCompleted[j] = false;
                        }
                    }
                    state.progressMode = mode;
                }
            }
            break;
            case 0x0000000F: {
                final int selected = ((SelectionMenu) ((SelectionMenu) super.target).getItem(2).getChild(1)).selectedIndex;
                final Channel state = g.getGameState();
                final boolean enabled = selected == 0;

                state.vibrationEnabled = enabled;
                // Turning vibration on refreshes the player and plays effect 750; turning it off
                // calls vibrate(0).
                if (g.getGameState().vibrationEnabled) {
                    ticker.player.refresh();
                    SoundController.playEffect(750);
                } else {
                    final VibrationHelper vibrationHelper = VibrationHelper.getInstance();

                    vibrationHelper.vibrate(0);
                }
            }
            break;
            case 0x0000000D: {
                final int selected = ((SelectionMenu) ((SelectionMenu) super.target).getItem(1).getChild(1)).selectedIndex;
                final Channel state = g.getGameState();
                final boolean enabled = selected == 0;
                state.soundEnabled = enabled;
                // Turning sound on plays sound 10; turning it off refreshes the player.
                if (g.getGameState().soundEnabled) {
                    ticker.playSound((byte) 10);
                } else {
                    ticker.player.refresh();
                }
            }
            break;
            default:
                v0 = false;
                break;
        }
        // Only unhandled codes fall through to the parent; handled ones return true.
        if (!v0) {
            return super.onCommand(i);
        }
        return true;
    }

    public final void setupPage() {
        Channel state = TetrisGame.getInstance().getGameState();

        int musicChoice;
        if (state.soundEnabled) {
            musicChoice = 0;
        } else {
            musicChoice = 1;
        }
        ((SelectionMenu) ((SelectionMenu) super.target).getItem(1).getChild(1)).select(musicChoice, false);
        TetrisGame.getInstance().getTicker().loadSounds();

        int effectsChoice;
        boolean effectsEnabled = state.vibrationEnabled;
        if (effectsEnabled) {
            effectsChoice = 0;
        } else {
            effectsChoice = 1;
        }
        ((SelectionMenu) ((SelectionMenu) super.target).getItem(2).getChild(1)).select(effectsChoice, false);
        byte mode = state.progressMode;
        ((SelectionMenu) ((SelectionMenu) super.target).getItem(3).getChild(1)).select(mode, false);
        boolean frameLimited = state.ghostEnabled;
        int frameChoice;
        if (frameLimited) {
            frameChoice = 0;
        } else {
            frameChoice = 1;
        }
        ((SelectionMenu) ((SelectionMenu) super.target).getItem(4).getChild(1)).select(frameChoice, false);

        // n is the first row selected, moved down by one when hard mode deactivates the entries.
        int n = 0;
        if (hardMode) {
            Checkbox checkbox = (Checkbox) super.store.getValue(9);
            checkbox.setActive(false);
            n++;
            checkbox = (Checkbox) super.store.getValue(10);
            checkbox.setActive(false);
        }
        ((SelectionMenu) super.target).select(n, false);
        ((ListMenu) super.target).alignScroll();
        // The parent setup runs last, after every menu already holds the current state.
        super.setupPage();
    }

    public SettingsScreen(final byte b, final boolean hardMode) {
        super((byte) 23);
        this.hardMode = hardMode;
    }
}
