// Stand-in for the game's utilities: the platform, which opens a path in the system's file browser.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;

        /**
         * Runs {@code xdg-open PATH} from the PATH. Throws when it cannot start, or when it exits with an error
         * within two seconds.
         */
        public void openPath(Path path) {
            try {
                Process process = new ProcessBuilder("xdg-open", path.toAbsolutePath().toString())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start();
                if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() != 0) {
                    throw new IllegalStateException("xdg-open exited with " + process.exitValue());
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot run xdg-open", ex);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
