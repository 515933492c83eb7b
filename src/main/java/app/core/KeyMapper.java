package app.core;

import javax.microedition.lcdui.Canvas;

/**
 * Maps hardware key codes onto a set of
 * virtual actions.
 */
public final class KeyMapper {
    public KeyMapper() {
        // Build mapping vector
        Game.context.state.setLevelFlag(20, 5);

        Game.context.state.setLevelFlag(26, 5);

        Game.context.state.setLevelFlag(22, 6);

        Game.context.state.setLevelFlag(23, 6);

        Game.context.state.setLevelFlag(27, 6);
    }

    /**
     * Translates between hardware key code and a virtual key code.
     *
     * @param key the hardware key code.
     * @return the virtual key code.
     */
    public final static int mapKey(int key) {
        if (key >= '0' && key <= '9') {
            // Digit keys map to 7..16; '0' becomes 7.
            return key - '0' + 7;
        }
        switch (key) {
            case 0:
                return 0;
            case '#':
                return 18;
            case '*':
                return 17;
            default: {
                int value;
                // The digit, '#' and '*' cases here never match, since those keys already returned
                // above; only key code 8 maps, to 23.
                if (key >= '0' && key <= '9') {
                    value = key - '0' + 7;
                } else {
                    switch (key) {
                        case 8:
                            value = 23;
                            break;
                        case '#':
                            value = 18;
                            break;
                        case '*':
                            value = 17;
                            break;
                        default:
                            value = 0;
                            break;
                    }
                }
                if (value != 0) {
                    return value;
                }

                // if the key has not been mapped, try to do it natively through the Canvas.getGameAction() method
                try {
                    Canvas canvas = (Canvas) Game.getCanvas();
                    switch (canvas.getGameAction(key)) {
                        case Canvas.UP:
                            value = 1;
                            break;

                        case Canvas.DOWN:
                            value = 2;
                            break;

                        case Canvas.LEFT:
                            value = 3;
                            break;

                        case Canvas.RIGHT:
                            value = 4;
                            break;

                        case Canvas.FIRE:
                            value = 20;
                            break;
                    }
                } catch (Exception ex) {
                }

                return value;
            }
        }
    }
}
