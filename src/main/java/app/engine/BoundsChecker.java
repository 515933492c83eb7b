/*
 * Singleton created on first use and stored on the shared game context. tryLoad passes a non-empty
 * string to BrowserLauncher.openUrl with the back flag; an empty string returns false without any
 * call.
 */
package app.engine;

public final class BoundsChecker {
    private BrowserLauncher loader = new BrowserLauncher();

    public static BoundsChecker getInstance() {
        GameContext gv = MainCanvas.gameController;
        if (gv.resources == null) {
            gv.resources = new BoundsChecker();
        }
        return gv.resources;
    }

    public final boolean tryLoad(NullTermString s, boolean back) {
        if (s.isEmpty()) {
            return false;
        }
        return BrowserLauncher.openUrl(s, back);
    }
}
