package base.core.util;

/**
 * Replacement for the SDK's debug switch: the builder sets one global flag.
 */
public class DebugConfig {

    public static boolean debug;

    public static class Builder {
        public Builder setDebug(boolean value) {
            debug = value;
            return this;
        }
    }
}
