/*
 * Full-screen MIDP canvas that posts key and visibility events to the MainCanvas game and draws
 * into one shared 240x320 back buffer. Under MainCanvas.lock, paint merges the current Sprite's
 * dirty rectangles and repaints each one through the KeyHandler with the clip narrowed to it.
 * After each rectangle it calls setBounds with the saved clip values, and at the end it copies the
 * buffer to the screen. scrollTo feeds elapsed time into key-repeat timing and the KeyHandler's
 * Sequencer. mapKey turns device key codes into game actions and falls back to KeyMapper.
 */
package app.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    /**
     * Clip region taken from GameState's bounds on the first paint and applied to the renderer on
     * every paint.
     */
    private short clipX;
    private short clipY;
    private short clipW;
    private short clipH;
    private boolean initialized;
    /**
     * Cleared after each paint and set again by scrollTo, or when game.ready asks for another
     * repaint.
     */
    public static boolean running = true;
    protected static MainCanvas game;
    private static Image backBuffer;
    private Renderer renderer;
    /**
     * Last position given to scrollTo; the next call uses the difference as the elapsed delta.
     */
    private int scrollPos;

    public GameCanvas() {
        setFullScreenMode(true);
        // The back buffer is static, so every instance shares one image and only the first one
        // creates it.
        if (backBuffer == null) {
            backBuffer = Image.createImage(240, 320);
        }
        // GameState.current must already be set and must be a Renderer, or this cast fails.
        this.renderer = (Renderer) GameState.current;
    }

    protected final void hideNotify() {
        game.pause();
        game.wasShown = true;
    }

    protected final void showNotify() {
        game.resume();
        game.post((short) 7);
    }

    public final void sizeChanged(int w, int h) {
    }

    protected final void keyPressed(int keyCode) {
        // The raw device code is posted; no mapping to actions happens here.
        game.postWithArg((short) 1, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        game.postWithArg((short) 2, keyCode);
    }

    public final void paint(Graphics g) {
        Graphics gl = backBuffer.getGraphics();
        synchronized (MainCanvas.lock) {
            // Runs on the first paint only, so later changes to the Sprite's region are not picked
            // up.
            if (!this.initialized) {
                Bounds res = GameState.getBounds();
                this.clipX = res.rect[0];
                this.clipY = res.rect[1];
                this.clipW = res.rect[2];
                this.clipH = res.rect[3];
                this.initialized = true;
            }
            this.renderer.setPosition(this.clipX, this.clipY, this.clipW, this.clipH);
            this.renderer.graphics = gl;
            Sprite gs = GameState.current;
            // A disabled sprite drops its dirty list and records its whole surface, using surface
            // values 0 and 1 as width and height.
            if (!gs.enabled) {
                gs.count = 0;
                gs.recordRect((short) 0, (short) 0, (short) gs.surface.values[0], (short) gs.surface.values[1]);
            }
            int[] areaBuffer = gs.errors;
            // Merge dirty rectangles whose union wastes no more than the threshold
            for (int i = 0; i < gs.count - 1; i++) {
                short x = gs.xs[i];
                short y = gs.ys[i];
                short w = gs.widths[i];
                short h = gs.heights[i];
                int j = i + 1;
                while (j < gs.count) {
                    short otherX = gs.xs[j];
                    short otherY = gs.ys[j];
                    short otherW = gs.widths[j];
                    short otherH = gs.heights[j];
                    short u = MathUtil.min(x, otherX);
                    short v = MathUtil.min(y, otherY);
                    short n = (short) (MathUtil.max((short) (x + w), (short) (otherX + otherW)) - u);
                    short t = (short) (MathUtil.max((short) (y + h), (short) (otherY + otherH)) - v);
                    int area = n * t;
                    // The merge happens when the union wastes at most threshold over the two
                    // stored areas. If errors hold each rectangle's area, two 10x10 rects at 0,0
                    // and 10,0 give a union of 20x10 = 200, a waste of 0, and merge.
                    if (area - (gs.errors[i] + gs.errors[j]) <= gs.threshold) {
                        gs.xs[i] = u;
                        gs.ys[i] = v;
                        gs.widths[i] = n;
                        gs.heights[i] = t;
                        areaBuffer[i] = area;
                        // Shifts the later entries down by one to remove entry j, keeping xs, ys,
                        // widths, heights and errors aligned.
                        for (int k = j + 1; k < gs.count; k++) {
                            gs.xs[k - 1] = gs.xs[k];
                            gs.ys[k - 1] = gs.ys[k];
                            gs.widths[k - 1] = gs.widths[k];
                            gs.heights[k - 1] = gs.heights[k];
                            areaBuffer[k - 1] = areaBuffer[k];
                        }
                        // Reloads the grown rectangle and retries the same j, which now holds the
                        // next entry, so the merged box is checked against every remaining one.
                        x = gs.xs[i];
                        y = gs.ys[i];
                        w = gs.widths[i];
                        h = gs.heights[i];
                        gs.count--;
                        j--;
                    }
                    j++;
                }
            }
            gs.frameIndex = 0;
            short origClipX = gs.clipX;
            short origClipY = gs.clipY;
            short origClipW = gs.clipW;
            short origClipH = gs.clipH;
            // Each pass intersects the next dirty rectangle with the saved clip; go turns false
            // once frameIndex reaches count.
            while (true) {
                boolean go;
                if (gs.frameIndex >= gs.count) {
                    go = false;
                } else {
                    int fi = gs.frameIndex;
                    short x = gs.xs[fi];
                    short y = gs.ys[fi];
                    short w = gs.widths[fi];
                    short h = gs.heights[fi];
                    int r = x + w;
                    int rClip = gs.clipX + gs.clipW;
                    int b = y + h;
                    int bClip = gs.clipY + gs.clipH;
                    // Intersection example: x 5 with w 10 against a clip of 0..8 gives clipX 5,
                    // right edge 8 and clipW 3.
                    if (x > gs.clipX) {
                        gs.clipX = x;
                    }
                    if (y > gs.clipY) {
                        gs.clipY = y;
                    }
                    if (r < rClip) {
                        rClip = r;
                    }
                    if (b < bClip) {
                        bClip = b;
                    }
                    gs.clipW = (short) (rClip - gs.clipX);
                    gs.clipH = (short) (bClip - gs.clipY);
                    gs.frameIndex++;
                    go = true;
                }
                if (!go) {
                    break;
                } else if (gs.clipW > 0 && gs.clipH > 0) {
                    MainCanvas.gameController.canvasState.paint(gs);
                    gs.setBounds(origClipX, origClipY, origClipW, origClipH);
                } else {
                    gs.setBounds(origClipX, origClipY, origClipW, origClipH);
                }
            }
            // Leaves the dirty list empty and the frame index reset for the next frame.
            gs.frameIndex = -1;
            gs.count = 0;
        }
        running = false;
        // If the game asked for another frame during this paint, this requests a repaint of the
        // KeyHandler's area and keeps running true.
        if (game.ready) {
            running = true;
            MainCanvas.gameController.canvasState.repaintArea();
            game.ready = false;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    protected static void setMode(int mode) {
        // setMode calls handleKey with false only when the action differs from the active one, so
        // a held key does not fire again; setModeForced always calls it with true.
        if (MainCanvas.screen.activeKey != mode) {
            MainCanvas.screen.handleKey(mode, false);
        }
    }

    protected static void setModeForced(int mode) {
        MainCanvas.screen.handleKey(mode, true);
    }

    protected final void pressKey(int keyCode) {
        setMode(mapKey(keyCode));
    }

    protected final void releaseKey(int keyCode) {
        setModeForced(mapKey(keyCode));
    }

    public final void scrollTo(int targetPos) {
        KeyHandler ks = MainCanvas.gameController.canvasState;
        int delta = targetPos - this.scrollPos;
        int target = targetPos;
        int ht = ks.holdTimer;
        // While a key is active, holdTimer collects the elapsed delta. MAX_VALUE marks a newly
        // taken key and is replaced by -350, so the first repeat fires once the delta sum passes
        // 500. After that a repeat fires each time the sum passes 150, each one dispatching -119
        // and resetting the timer to 0.
        if (ks.activeKey != 0) {
            if (ht != Integer.MAX_VALUE) {
                ht += delta;
                if (ht > 150) {
                    ks.owner.dispatchEvent(ks.owner, -119, ks.resolveKey(ks.activeKey));
                    ht = 0;
                }
            } else {
                ht = -350;
            }
        }
        ks.holdTimer = ht;
        // The Sequencer receives both the new position and the elapsed delta.
        ks.timeline.onEvent(target, delta);
        this.scrollPos = targetPos;
        running = true;
    }

    // Maps device key codes to game actions
    private static int mapKey(int keyCode) {
        if (keyCode == -9996) {
            return 1;
        }
        if (keyCode == -9997) {
            return 2;
        }
        if (keyCode == -9998) {
            return 3;
        }
        if (keyCode == -9999) {
            return 4;
        }
        if (keyCode == 99999) {
            return 22;
        }
        if (keyCode == -8) {
            return 23;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        // -5, -6 and -7 map to 20, 26 and 27; any code not matched here goes to
        // KeyMapper.toGameAction.
        if (keyCode == -5) {
            return 20;
        }
        if (keyCode == -6) {
            return 26;
        }
        if (keyCode == -7) {
            return 27;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        return KeyMapper.toGameAction(keyCode);
    }
}
