/*
 * Runs ScreenshotSaver.save on its own thread with the data URI given at construction, so saving
 * happens off the caller's thread.
 */
package app.imaging;

public final class ScreenshotSaveThread extends Thread {
    private final ScreenshotSaver saver;
    private final String dataUri;

    public ScreenshotSaveThread(ScreenshotSaver saver,
                                String dataUri) {
        super();
        this.saver = saver;
        this.dataUri = dataUri;
    }

    @Override
    public void run() {
        this.saver.save(this.dataUri);
    }
}
