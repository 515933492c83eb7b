/*
 * Reads the Browser-Launch-Enabled property and hands the URL to the canvas only when the property
 * is exactly "1"; in any other case it returns false without touching the canvas.
 */
package app.engine;

public final class BrowserLauncher {
    public static boolean openUrl(NullTermString url, boolean exitOnSuccess) {
        String urlString = ByteUtil.toJavaString(url);
        MainCanvas canvas = MainCanvas.instance;
        boolean success = false;
        String enabled = ByteUtil.toJavaString(KeyHandler.readPropertyOf(ByteUtil.fromString("Browser-Launch-Enabled")));
        boolean browserEnabled = enabled != null && enabled.equals("1");
        if (browserEnabled) {
            try {
                if (exitOnSuccess) {
                    canvas.requestExit(true);
                    canvas.setTitle(urlString);
                    canvas.shutdown();
                } else if (canvas.platformRequest(urlString)) {
                    canvas.shutdown();
                }
                // This is reached whenever neither branch throws, so the result is true even when
                // platformRequest returned false and no shutdown happened.
                success = true;
            }
            catch (Throwable t) {
                success = false;
            }
        }
        return success;
    }
}
