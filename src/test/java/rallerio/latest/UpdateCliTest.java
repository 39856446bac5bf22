/*
 * Runs the updater in-process against a local HTTPS server started as a child process, which
 * serves release files from a temporary directory. Each test publishes a release with publish,
 * sets up an installed state in target/ with install, runs UpdateCli.main with System.out
 * captured, then checks the output, version.txt and ncli.jar. Passing null to either helper
 * deletes the file, so the same calls build missing-file cases and clean up after each test.
 */
package rallerio.latest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs UpdateCli.main against the Appforge stand-in from stubs/; the program's folder is target/, where Maven puts its classes.
public class UpdateCliTest {

	/**
	 * The two arrays differ in length and content, so assertArrayEquals shows which jar ended up
	 * installed.
	 */
	static final byte[] SERVED_JAR = { 'P', 'K', 3, 4, (byte) 0xff, 0, 'n', 'e', 'w' };
	static final byte[] INSTALLED_JAR = { 'P', 'K', 3, 4, 'o', 'l', 'd' };
	static final Path programDir = Paths.get("target");
	static Path releaseDir;
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		releaseDir = Files.createTempDirectory("release");
		// Port 0 lets the server pick a free port, and its stderr is inherited so server errors
		// appear in the test log.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/AppforgeServer.java", releaseDir.toString(), "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The server's first output line is its address, and readLine blocks until it is printed,
		// so no test runs before the server is listening.
		System.setProperty("appforge.endpoint", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
		// HTTPS connections in this JVM trust the certificate from the keystore the server loads.
		System.setProperty("javax.net.ssl.trustStore", "stubs/appforge.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Both release files must be gone first, since Files.delete fails on a non-empty
		// directory.
		publish(null, null);
		Files.delete(releaseDir);
	}

	@After
	public void removeInstalledCli() throws Exception {
		install(null, null);
	}

	static void write(Path file, byte[] bytes) throws Exception {
		if (bytes == null) {
			Files.deleteIfExists(file);
		} else {
			Files.write(file, bytes);
		}
	}

	static void publish(String version, byte[] jar) throws Exception {
		write(releaseDir.resolve("clilatest"), version == null ? null : version.getBytes("US-ASCII"));
		write(releaseDir.resolve("jarlatest"), jar);
	}

	static void install(String version, byte[] jar) throws Exception {
		write(programDir.resolve("version.txt"), version == null ? null : version.getBytes("US-ASCII"));
		write(programDir.resolve("ncli.jar"), jar);
	}

	static void assertInstalled(String version, byte[] jar) throws Exception {
		assertEquals(version, new String(Files.readAllBytes(programDir.resolve("version.txt")), "US-ASCII"));
		assertArrayEquals(jar, Files.readAllBytes(programDir.resolve("ncli.jar")));
	}

	static String runUpdateCli() throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true, "UTF-8"));
		try {
			UpdateCli.main(new String[0]);
		} finally {
			// Restored in finally so a throwing main does not leave System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		return output.toString("UTF-8");
	}

	@Test
	public void installsWhenVersionFileIsMissing() throws Exception {
		publish("1.4.0", SERVED_JAR);
		runUpdateCli();
		assertInstalled("1.4.0", SERVED_JAR);
	}

	@Test
	public void reportsUpToDateWhenInstalledVersionMatches() throws Exception {
		publish("1.4.0", SERVED_JAR);
		// The test expects "ncli v1.4.0" to match the published "1.4.0".
		install("ncli v1.4.0", INSTALLED_JAR);
		assertTrue(runUpdateCli().contains("CLI is up to date"));
		assertInstalled("ncli v1.4.0", INSTALLED_JAR);
	}

	@Test
	public void updatesOlderVersionAndMissingJar() throws Exception {
		publish("1.4.0", SERVED_JAR);
		install("1.3.9", INSTALLED_JAR);
		runUpdateCli();
		assertInstalled("1.4.0", SERVED_JAR);

		// A matching version with no jar must still trigger a download.
		install("1.4.0", null);
		runUpdateCli();
		assertInstalled("1.4.0", SERVED_JAR);
	}

	@Test
	public void failuresLeaveInstalledCliUnaltered() throws Exception {
		install("1.3.9", INSTALLED_JAR);
		// With clilatest deleted, the server answers 404.
		publish(null, SERVED_JAR);
		assertTrue(runUpdateCli().contains("Failed while checking cli for updates"));
		assertInstalled("1.3.9", INSTALLED_JAR);

		publish("1.4.0", null);
		runUpdateCli();
		assertInstalled("1.3.9", INSTALLED_JAR);

		publish("1.4.0", SERVED_JAR);
		install("1.3.9", null);
		// A non-empty directory at ncli.jar makes writing the jar fail, and version.txt must then
		// still read 1.3.9.
		final Path lockedJar = Files.createDirectories(programDir.resolve("ncli.jar").resolve("in-use"));
		final String output = runUpdateCli();
		// Removed before asserting, leaving an empty ncli.jar directory that removeInstalledCli
		// can delete.
		Files.delete(lockedJar);
		assertTrue(output.contains("Failed while checking cli for updates"));
		assertEquals("1.3.9", new String(Files.readAllBytes(programDir.resolve("version.txt")), "US-ASCII"));
	}

}
