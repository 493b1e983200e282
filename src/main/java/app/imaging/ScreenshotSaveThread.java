package app.imaging;

public final class ScreenshotSaveThread extends Thread {
    private final ScreenshotSaver screenshot;
    private final String fileName;

    public ScreenshotSaveThread(ScreenshotSaver screenshot,
                                String fileName) {
        super();
        this.screenshot = screenshot;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // Runs the save off the caller's thread; start() must be used, not run(), for that.
        this.screenshot.save(this.fileName);
    }
}
