package motivation.reflectly.real4dwallpaper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the local wallpaper server of stubs/server once per test JVM, on the address that the
 * setting {@code wallpaper.server} (set by surefire) points the app at.
 */
public final class LocalServer {
    private LocalServer() {
    }

    public static String url() {
        return System.getProperty("wallpaper.server");
    }

    /** The Maven build folder (target/ unless -Dbuild.dir says otherwise). */
    public static File buildDir() {
        return new File(System.getProperty("build.dir", "target"));
    }

    /**
     * A data folder the server looks in before its own (emptied when the server starts): a test
     * puts a file of its own there, e.g. appInfo.json, and deletes it when done.
     */
    public static File dataDir() {
        try {
            return new File(buildDir(), "server-data-" + new URL(url()).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void ensure() {
        if (answers()) {
            return;
        }
        try {
            int port = new URL(url()).getPort();
            File records = new File(buildDir(), "server-records-" + port);
            records.mkdirs();
            File data = dataDir();
            data.mkdirs();
            for (File file : data.listFiles()) {
                file.delete();
            }
            Process process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                    "--data", data.getPath(), "--records", records.getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(buildDir(), "server-" + port + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 200 && !answers(); i++) {
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (!answers()) {
            throw new IllegalStateException("local server did not start, see the server log in " + buildDir());
        }
    }

    private static boolean answers() {
        try {
            get("records/log");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What the server recorded of a kind, e.g. "like" or "log" (GET records/kind). */
    public static String records(String kind) {
        try {
            return get("records/" + kind);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET a path of the server, e.g. "records/like". */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setConnectTimeout(1000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
