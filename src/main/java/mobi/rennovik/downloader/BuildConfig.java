package mobi.rennovik.downloader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
