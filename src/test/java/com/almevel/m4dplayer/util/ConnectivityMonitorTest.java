package com.almevel.m4dplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {
	private static void check(String endpoint, long period) {
		ConnectivityMonitor monitor = new ConnectivityMonitor(endpoint, period);
		// The task the monitor schedules, run at once instead of minutes later.
		new ConnectivityCheckTask(monitor, "test").run();
		monitor.stop();
	}

	@Test
	public void reachableServerKeepsTheConnectionAndUnreachableOneDropsItAfterTheMaximumOfflineTime() throws Exception {
		// The path is fixed when the class loads, which may be in an earlier test's storage.
		Field path = ConnectivityMonitor.class.getDeclaredField("LAST_CONNECTION_FILE_PATH");
		path.setAccessible(true);
		File last = new File((String) path.get(null));
		last.getParentFile().mkdirs();
		Files.write(last.toPath(), "01-01-2020 00:00:00".getBytes());
		List<String> agents = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Media4Display/", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("Almevel-Agent"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// https fails against this plain server, so the monitor falls back to http, which Android
		// lets through only when the app allows cleartext traffic.
		assertTrue((RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
		String endpoint = "https://127.0.0.1:" + server.getAddress().getPort();
		check(endpoint, 1);
		server.stop(0);
		assertEquals(1, agents.size());
		assertTrue(agents.get(0), agents.get(0).startsWith("Media4Display Player/"));
		assertTrue(ConnectivityMonitor.isConnected());
		assertFalse(new String(Files.readAllBytes(last.toPath())).startsWith("01-01-2020"));

		// Offline for less than the maximum (1 h): still connected; for longer: not.
		check(endpoint, 1);
		assertTrue(ConnectivityMonitor.isConnected());
		Files.write(last.toPath(), "01-01-2020 00:00:00".getBytes());
		check(endpoint, 1);
		assertFalse(ConnectivityMonitor.isConnected());
	}
}
