/*
 * Shared test support. startServer is called before each test: it restores the server's data copy,
 * resets background tasks to the immediate mode, and starts the VehicleServer once per JVM. The
 * port comes from initUrl in the app's config. setData and breakServer change or delete that copy.
 * network replaces Robolectric's AsyncTask executor and counts tasks asked for and finished;
 * allDone, idleUntil and pauseAndResumeDuringADownload check these counts while idling the main
 * looper.
 */
package cz.dordatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import server.VehicleServer;

/**
 * Test helpers: the stand-in vehicle server (stubs/server), started once on the port that
 * res/raw/config names, serving a copy of its data that a test may change; a phone's network, fast
 * or slow.
 */
public final class TestApp {
    private static final Path DATA = Paths.get("stubs/server/vehicles.properties");
    private static final Path COPY = Paths.get("target/server/vehicles.properties");
    /**
     * Read and set only inside the synchronized startServer.
     */
    private static boolean started;

    private TestApp() {
    }

    public static synchronized void startServer() throws IOException {
        // The reset runs before the started check, so every test starts from the original data
        // even when the server is already running.
        resetData();
        network(0);
        if (started) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = new FileInputStream("src/main/res/raw/config")) {
            config.load(in);
        }
        try {
            // getPort gives the explicit port of initUrl, for example 8080 for a URL with ":8080".
            new VehicleServer(new URL(config.getProperty("initUrl")).getPort(), COPY).start();
        } catch (BindException alreadyRunning) {
            // started by an earlier sandbox of this run, on the same copy
        }
        // Also set after a BindException, so later calls never try to bind again.
        started = true;
    }

    public static void resetData() throws IOException {
        // Also creates the copy's parent directory, and does nothing if it already exists.
        Files.createDirectories(COPY.resolveSibling("img"));
        // Overwrites whatever the previous test changed.
        Files.copy(DATA, COPY, StandardCopyOption.REPLACE_EXISTING);
        // Copies each image over its copy; extra files already in the copy's img directory are
        // kept.
        try (DirectoryStream<Path> images = Files.newDirectoryStream(DATA.resolveSibling("img"))) {
            for (Path image : images) {
                Files.copy(image, COPY.resolveSibling("img").resolve(image.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Changes one value of the server's data, as a tester moving a vehicle would. */
    public static void setData(String key, String value) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(COPY.toFile())) {
            props.load(in);
        }
        props.setProperty(key, value);
        // Writes to a sibling file and moves it in place atomically, so the server never reads a
        // half-written file; ATOMIC_MOVE needs both files on the same file store.
        Path next = COPY.resolveSibling("next.properties");
        try (OutputStream out = new FileOutputStream(next.toFile())) {
            props.store(out, null);
        }
        Files.move(next, COPY, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Takes the server's data away: the server then closes each connection unanswered. */
    public static void breakServer() throws IOException {
        // A second call throws NoSuchFileException until resetData restores the copy.
        Files.delete(COPY);
    }

    /** Background tasks (downloads) asked for, and finished, since the network was last set. */
    public static final AtomicInteger asked = new AtomicInteger();
    /**
     * Both are reset to zero whenever network installs a new executor.
     */
    public static final AtomicInteger done = new AtomicInteger();

    /** A slow network: each background task runs a second after it is asked for; nothing waits for it. */
    public static void slowNetwork() {
        network(1000);
    }

    /**
     * Each background task runs on a thread of its own after the delay. With none, execute() waits
     * for the task, so that no download of a test ends in the next one and restarts its screen.
     */
    private static void network(long delay) {
        asked.set(0);
        done.set(0);
        // Every AsyncTask execute under the paused looper goes through this executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asked.incrementAndGet();
            Thread thread = new Thread(() -> {
                try {
                    // With a delay of 0, sleep returns at once.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted sleep drops the task without counting it as done.
                    return;
                }
                task.run();
                // Counts the task only after its background work; onPostExecute is still posted to
                // the main looper, which is why allDone idles once more.
                done.incrementAndGet();
            });
            thread.start();
            // With no delay, the caller waits until the thread ends, joining again if interrupted.
            while (delay == 0 && thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // the task still finishes
                }
            }
        });
    }

    /** Idles the main looper until every download asked for on the slow network has finished. */
    public static void allDone() throws InterruptedException {
        // Stops waiting after the idleUntil limit even if some tasks never finished.
        idleUntil(() -> done.get() == asked.get());
        // Runs the onPostExecute calls the finished tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * On the slow network, pauses and resumes a polling screen while its next download (one period
     * on) is under way: the resume must not wait for the network, and one loop must poll on.
     */
    public static void pauseAndResumeDuringADownload(ActivityController<?> screen, Duration period) throws InterruptedException {
        slowNetwork();
        // Advancing the clock by one period makes the screen ask for its next download; with the
        // one-second delay, none has finished yet.
        shadowOf(Looper.getMainLooper()).idleFor(period);
        screen.pause().resume();
        // Zero done shows that pause and resume did not block on the pending download.
        assertEquals(0, done.get());
        allDone();
        // Resetting the count means the next period must show exactly one new request, so a resume
        // that started a second polling loop would give 2.
        asked.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(period);
        assertEquals(1, asked.get());
        allDone();
    }

    /** A Wi-Fi network named as a phone names it (Robolectric's default has null names). */
    public static void phoneNetwork(Context context) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection because the shadow leaves the type and subtype names null.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ReflectionHelpers.setField(info, "mSubtypeName", "");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Idles the main looper until the condition holds, while background downloads finish. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; it returns quietly if the condition
        // never holds, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
