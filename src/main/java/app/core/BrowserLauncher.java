package app.core;

/**
 * Launches the platform browser when the
 * Browser-Launch-Enabled setting allows it.
 */
public final class BrowserLauncher {
    public final static boolean openUrl(CString jumpTo, boolean forcePlatformBrowser) {
        // flag returned if the browser was successfully launched
        boolean launched = false;
        // determines if the browser launch is enabled
        boolean launchEnabled = false;
        // the link to where the user is to be transfered to
        String link = CStrings.toJavaString(jumpTo);

        Game midlet = Game.instance;

        // The launch happens only when the setting is exactly "1"; a missing setting leaves the
        // browser closed.
        String value = CStrings.toJavaString(GameState.getProperty(CStrings.fromString("Browser-Launch-Enabled")));
        if (value != null && value.equals("1")) {
            launchEnabled = true;
        }

        if (launchEnabled) {
            try {
                if (forcePlatformBrowser) {
                    midlet.setHidden(true);
                    midlet.setTitle(link);
                    midlet.destroy();
                } else {
                    // Without forcing, a link the midlet cannot launch still reports success,
                    // since launched is set in any case.
                    if (midlet.isLoaded(link)) {
                        midlet.destroy();
                    }
                }
                launched = true;
            } catch (Throwable t) {
                launched = false;
            }
        }

        return launched;
    }
}
