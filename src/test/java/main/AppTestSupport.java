package main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** Waits that run the main looper, and stand-in servers that each test stops. */
public class AppTestSupport {
	static final List<StandInServer> servers = new ArrayList<>();

	public static StandInServer startServer(String name, int port, String password) throws Exception {
		File dir = Files.createTempDirectory("uploads").toFile();
		StandInServer server = new StandInServer(name, port, password, dir);
		server.start();
		servers.add(server);
		return server;
	}

	/** Ends the app's links too, so the next test starts unlinked. */
	public static void stopServers() {
		Nets.NetsControlMain.getInstance().Stop();
		Nets.NetsDesktopMain.getInstance().Stop();
		for (StandInServer server : servers)
			server.stop();
		servers.clear();
	}

	public static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app's start: the manifest's launcher entry. */
	static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.example.fitcom");
	}

	/** The address the app sees this machine at: its first non-loopback IPv4 one, else loopback. */
	static String lanAddress() {
		String local = Nets.NetsComm.getLocalIpv4Addr();
		return local != null ? local : "127.0.0.1";
	}

	public static boolean logHas(StandInServer server, String line) {
		synchronized (server.log) {
			return server.log.contains(line);
		}
	}
}
