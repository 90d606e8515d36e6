package cz.dordatra;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Properties;

import server.VehicleServer;

/** Starts the stand-in vehicle server (stubs/server) once, on the port that res/raw/config names. */
public final class VehicleServerRunning {
    private static boolean started;

    private VehicleServerRunning() {
    }

    public static synchronized void ensure() throws IOException {
        if (started) {
            return;
        }
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/res/raw/config")) {
            config.load(in);
        }
        int port = new URL(config.getProperty("initUrl")).getPort();
        try {
            new VehicleServer(port, Paths.get("stubs/server/vehicles.properties")).start();
        } catch (BindException alreadyRunning) {
            // an earlier test sandbox started it
        }
        started = true;
    }
}
