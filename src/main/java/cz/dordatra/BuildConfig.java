package cz.dordatra;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
