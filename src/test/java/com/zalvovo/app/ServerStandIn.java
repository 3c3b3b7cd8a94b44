package com.zalvovo.app;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Test helper: runs the content-server stand-in (stubs/server) on a free port of 127.0.0.1 with a
 * fresh copy of its data folder, and points the app's host setting at it.
 */
public final class ServerStandIn {

	public final int port;
	public final File data;
	private final Process process;

	public ServerStandIn() throws Exception {
		data = Files.createTempDirectory("server-data").toFile();
		copy(new File("stubs/server/data").toPath(), data.toPath());
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		process = new ProcessBuilder(java, "stubs/server/ContentServer.java", String.valueOf(port), data.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/server-" + port + ".log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw new IllegalStateException("content server did not start", e);
				}
				Thread.sleep(100);
			}
		}
	}

	/** Points the running app at this server. Call after the application is created. */
	public void use() throws Exception {
		Field field = App.class.getDeclaredField("settings");
		field.setAccessible(true);
		((Properties) field.get(null)).setProperty("host", "127.0.0.1:" + port);
	}

	public void stop() {
		process.destroy();
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}
}
