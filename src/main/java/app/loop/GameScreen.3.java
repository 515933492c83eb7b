package app.loop;

import app.audio.CompactString;
import app.audio.SoundPlayer;
import app.graphics.Draw;
import app.graphics.SequencePlayer;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuBase implements Runnable {
    private BattleModel controller;
    private TileMap catalog;
    private int state;
    private int scrollOffset3;
    private int pulse;
    private byte phase;
    private boolean paused;
    private int viewWidth;
    private int height;
    private byte direction;
    private boolean chatOpen;
    private int[] history = new int[32];
    private int[] coords = new int[10]; // anchor offsets: [0] x, [1] y
    private SequencePlayer boardSprites;
    private int cursor;
    private int cursorY2;
    private boolean arrived;
    private BattleUnit[] slots;
    private boolean dragging;
    private boolean locked;
    private short[] actionBuffer;
    private short[] flagsMain;
    private Item followedSprite;
    private boolean dirtyLayout;
    private boolean animating2;
    private short[] optionFlags;
    private boolean detailOpen;
    private int queueSize;
    private int[] queueKinds;
    private Item[] blockedSprites;

    private void drawTitle(Graphics graphics) {
        SimsCanvas screen = this.screen;
        screen.drawBackdrop(graphics);
        // Shared scratch array; readAnchor fills [0] and [1].
        int[] coords = this.coords;
        int originX = screen.getWidth() >> 1;
        int originY = screen.getHeight();
        Draw.drawFrame(graphics, 632, 0, originX, originY);
        Draw.readAnchor(coords, 632, 0, 0);
        int x = originX + coords[0];
        int y = originY + coords[1];
        CompactString text = screen.nextTextBuffer();
        screen.appendSigned(cursor);
        screen.drawTextAligned(text, 2, x, y, 24);
    }

    private void drawStatusBar(Graphics graphics) {
        this.catalog.paint(graphics);
        if (!detailOpen) {
        int screenWidth = viewWidth;
        int originX = 0 + screenWidth;
        if (state == 7) {
            // State 7: paint just the button.
            int btnW = Draw.frameWidth(593, 0);
            int btnH = Draw.frameHeight(593, 0);
            int bx = screen.getWidth() - (btnW + 9);
            int by = 0 + btnH + 3 - 1;
            this.paintButton(graphics, 3, bx, by, 114);
        } else {
            // Queue slots: the first uses frame 4, the rest frame 5.
            int firstW = Draw.frameWidth(4, 0);
            int followW = Draw.frameWidth(5, 0);
            // Icons are drawn centred, so the first centre sits half a follow-slot in from the 5
            // px margin.
            int hudX = 5 + (followW >> 1);
            int hudY = 3 + (followW >> 1);
            int x = hudX;
            int qCount = queueSize;
            int[] kinds = queueKinds;
            Item[] items = blockedSprites;
            for (int i = 0; i < qCount; i++) {
                int kind = kinds[i];
                Item target = items[i];
                int atlas = i == 0 ? 4 : 5;
                int slotW = i == 0 ? firstW : followW;
                int sweat = 195; // default icon frame
                // Kind 106 always uses icon 3, even when its slot has no target. Other kinds with
                // a null target keep the default 195.
                if (kind == 106) {
                    sweat = 3;
                } else if (target != null) {
                    if (target.hasFlag(16384) && !isPhasePaused()) {
                        sweat = 6;
                    } else {
                        sweat = catalog.kindIcon(target.getKind());
                    }
                }
                Draw.drawFrame(graphics, atlas, 0, x, hudY);
                Draw.drawFrame(graphics, sweat, 0, x, hudY);
                // Slots are packed left to right with a 2 px gap. Only the first slot uses the
                // wider frame 4.
                x += slotW + 2;
            }
        }
        int timer = controller.getProgress();
        CompactString text = screen.nextTextBuffer();
        screen.appendTime(timer);
        Draw.drawFrame(graphics, 593, 0, originX, 0);
        // readAnchor overwrites coords, so the previous anchor offsets must already be copied into
        // x and y.
        Draw.readAnchor(coords, 593, 0, 0);
        int x = originX + coords[0];
        int y = 0 + coords[1];
        // Anchor 1 of the same frame places the icon text, and again must be read before coords is
        // reused.
        Draw.readAnchor(coords, 593, 0, 1);
        int iy = originX + coords[0];
        int iyY = 0 + coords[1];
        screen.drawTextAligned(text, 2, x + 1, y + 1, 24);
        screen.drawTextAligned(BattleModel.icons[controller.getIconIndex()], 2, iy + 1, iyY + 1, 20);
        // Button anchor and sequence depend on the busy/ready state.
        int row;
        int frame;
        if (isBusy2()) {
            row = 2;
            frame = 670;
        } else if (controller.isReady()) {
            row = 4;
            frame = 668;
        } else {
            row = 3;
            frame = 669;
        }
        this.boardSprites.setSequence(frame, 4);
        // The same row picks both the sequence frame above and the anchor the sequence is drawn
        // at.
        Draw.readAnchor(coords, 593, 0, row);
        Draw.drawSequence(graphics, this.boardSprites, originX + coords[0], 0 + coords[1]);
        } // end !detailOpen
        if (this.isMenuOpen() && arrived) {
            // Letterbox bars growing with cursorY2 (capped at 1000).
            int phase = Math.min(this.cursorY2, 1000);
            // Bars grow from top and bottom at half the scaled height plus one each. With height
            // 320 and cursorY2 500: 500*320/1000 = 160, >>1 = 80, +1 = 81 px per bar. At the 1000
            // cap each bar is height/2+1, so together they cover the screen.
            int bar = (phase * this.height / 1000 >> 1) + 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, bar);
            graphics.fillRect(0, 0 + this.height - bar, this.viewWidth, bar);
        }


        // A dirty layout paints its own set and returns, skipping the chat, drag and list branches
        // below.
        if (dirtyLayout) {
            paintHud(graphics);
            drawFriendPanel(graphics);
            paintScrollBar(graphics);
            paintCursor(graphics);
            paintByState(graphics);
            return;
        }

        if (paused || !dragging) {
            if (chatOpen) {
                drawFriendPanel(graphics);
                paintScrollBar(graphics);
                paintCursor(graphics);
                screen.drawBackground(graphics);
                paintRightPanel(graphics);
                return;
            } else {
                int mode = this.state;
                if (mode != 16) {
                    paintHud(graphics);
                }
                drawFriendPanel(graphics);
                paintScrollBar(graphics);
                paintCursor(graphics);
                if (!paused && animating2) {
                    screen.drawBackground(graphics);
                    paintList(graphics, optionFlags, 1);
                }
            }
        } else {
            drawFriendPanel(graphics);
            paintScrollBar(graphics);
            paintCursor(graphics);
            int form = followedSprite != null && followedSprite.hasFlag(16384) ? 2 : 4;
            paintList(graphics, actionBuffer, form);
        }
    }

    @Override
    public final boolean isKeyHeld(int keyCode, int repeats, int keyMask, int modifiers) {
        // Once the base class accepts the key, this method always returns true; the checks below
        // only choose the sound. The first matching mask wins, so their order matters.
        if (!super.isKeyHeld(keyCode, repeats, keyMask, modifiers)) return false;
        // Pick a feedback sound from the key masks.
        SoundPlayer sound = screen.getSoundPlayer();
        sound.setLoopCount(1);

        if ((keyMask & (0x1000 | 0x20)) != 0) {
            // Accepted even when no sound plays.
            if (dirtyLayout || dragging || animating2) sound.play(3);
            return true;
        }

        if ((repeats & 0x7d1b) != 0) {
            sound.play(3);
            return true;
        }

        if ((repeats & 0x82e4) != 0 || (keyMask & 0x80000) != 0) {
            if (animating2 || !dragging || locked) {
                sound.play(2);
            }
            return true;
        }

        // findFreeKey runs only when one of these mask bits is set.
        if ((keyMask & 0x6104) != 0 && findFreeKey() != -1) {
            sound.play(0);
            return true;
        }

        if ((keyMask & 0x18050) != 0) {
            sound.play(1);
            return true;
        }
        return true;
    }
}
