/*
 * Checks a remote endpoint for the newest CLI version and, when needed, replaces the ncli.jar that
 * sits beside the running jar. main asks the "clilatest" method for the version string, finds the
 * directory of the jar this class was loaded from, and compares the version against the
 * version.txt there. When the file is absent, the version differs, or ncli.jar is missing,
 * UpdateJar downloads "jarlatest" into a temporary file, swaps it in and rewrites version.txt.
 * Every failure is caught in main, which then reports that nothing was changed.
 */
package rallerio.latest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;

import javax.net.ssl.HttpsURLConnection;

public class UpdateCli {

	/**
	 * Method names are concatenated straight onto this base, so an override set through the
	 * appforge.endpoint system property needs a trailing slash to form a valid path.
	 */
	final static String api_endpoint = System.getProperty("appforge.endpoint", "https://appforge.example/");

	/**
	 * Returns the body of a 200 response; any other status ends in an exception carrying the error
	 * body, or only the status code when there is no error body.
	 */
	static String ReadRequestOutput(HttpURLConnection conn) throws Exception {
		final StringBuilder output = new StringBuilder(1024);
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Line terminators are dropped, so a body of "1.4\n" comes back as "1.4" and a
				// multi-line body is joined into one line.
				output.append(line);
			}
			reader.close();
			return output.toString();
		} else {
			// Could be an error
			final InputStream errorStream = conn.getErrorStream();
			if (errorStream == null) {
				throw new Exception("Error with status code: " + conn.getResponseCode());
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}
			reader.close();
			throw new Exception(output.toString());
		}		
	}
	
	static String ExecGet(final String method) throws Exception {            
        final URL url = new URL(api_endpoint + method);
        // The cast only succeeds for an https endpoint; a plain http URL gives a
        // ClassCastException, which main catches.
        final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Appforge CLI");
        
        return ReadRequestOutput(conn);
	}
	
	/**
	 * Yields null instead of throwing when the file cannot be read.
	 */
	static String ReadFileAsString(Path file_path) {		
		 byte[] encoded;
			try {
				encoded = Files.readAllBytes(file_path);
				return new String(encoded, 0, encoded.length, Charset.forName("UTF-8"));
			} catch (Exception e) {
			}
		return null;
	}
	
	/**
	 * A non-200 response returns without any change. version.txt is written only after the new jar
	 * has been moved into place, so a failed download keeps the old recorded version.
	 */
	static void UpdateJar(String version_txt, String jarDir) throws Exception {
		final URL url = new URL(api_endpoint + "jarlatest");
		
		PrintWithLineGap("Downloading latest jar");
		final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();			
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "Appforge CLI");
        
        // Only a 200 response is taken as a valid jar download
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        	
        	final InputStream input = conn.getInputStream();
        	byte[] buffer = new byte[4096];
        	
        	// jarDir must already end with a separator, which main guarantees.
        	final File tempFile = new File(jarDir + "__tncli.jar");
        	if (tempFile.exists()) {
        		tempFile.delete();
        	}
        	tempFile.createNewFile();
        	final FileOutputStream writer = new FileOutputStream(tempFile);
        	int bytesRead = 0;
        	int totalBytes = 0;
        	// read returns -1 at end of stream, which ends the loop.
        	while ((bytesRead = input.read(buffer)) > 0) {
        		writer.write(buffer, 0, bytesRead);
        		totalBytes += bytesRead;
        	}        	
        	System.out.println(totalBytes);
        	
        	writer.close();
        	
        	final File currentJar = new File(jarDir + "ncli.jar");
        	if (currentJar.exists()) {
        		currentJar.delete();
        	}

        	// Files.move without REPLACE_EXISTING fails if the target exists, which is why
        	// ncli.jar is deleted first.
        	Files.move(tempFile.toPath(), currentJar.toPath());        	
        	
        	PrintWithLineGap("Jar download complete. Updating version.txt");        	
        	// TRUNCATE_EXISTING makes a shorter version string fully replace a longer old one.
        	Files.write(Paths.get(jarDir + "version.txt"), version_txt.getBytes("US-ASCII"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        }
	}
	
	static void PrintWithLineGap(String message) {
		System.out.println(message);
		System.out.println("...");
	}
	
	public static void main(String[] args) throws Exception {
		PrintWithLineGap("Checking for updates to CLI");
		
		try {
			final String latestVersion = ExecGet("clilatest");
			PrintWithLineGap("Appforge CLI Latest: " + latestVersion);
			
			final CodeSource codeSource = UpdateCli.class.getProtectionDomain().getCodeSource();			
			// The path of the jar or class directory this class was loaded from. Its parent is the
			// install directory.
			final File jarFile = new File(codeSource.getLocation().toURI().getPath());
			String jarDir  = jarFile.getParentFile().getPath();
			
			PrintWithLineGap("Executing binary location: " + jarDir);

			final char SEP = File.separatorChar;
			// For example, "/opt/cli" becomes "/opt/cli/", so the file names below can be appended
			// directly.
			if (jarDir.charAt(jarDir.length() - 1) != SEP) { jarDir = jarDir + SEP; }
						
			final Path versionFile = Paths.get(jarDir + "version.txt");
			if (!Files.exists(versionFile)) {
				PrintWithLineGap("Could not locate the version file in the location of the executing binary. Updating current jar with latest. A version.txt file will be created as well");
				UpdateJar(latestVersion, jarDir);				
			} else {
				String currentVersion = ReadFileAsString(versionFile);
				
				// Drop everything up to and including a 'v' found after the first character
				final int versionIndex = currentVersion.indexOf('v');
				// For example, "cli v1.4" becomes "1.4", while "v1.4" keeps its leading 'v'
				// because its index is 0.
				if (versionIndex > 0) {					
					currentVersion = currentVersion.substring(versionIndex + 1);
				}
				
				currentVersion = currentVersion.trim();
				// The comparison ignores case, so "1.4-RC" matches "1.4-rc".
				if (!currentVersion.equalsIgnoreCase(latestVersion)) {
					PrintWithLineGap("A new version of the CLI is available. Installing");					
					UpdateJar(latestVersion, jarDir);
				} else {
					// They have the same version. Test if a jar exists by that name still
					final Path ncliJar = Paths.get(jarDir + "ncli.jar");
					// A matching version still triggers a reinstall when the jar file itself is
					// gone.
					if (!Files.exists(ncliJar)) {
						PrintWithLineGap("ncli.jar is missing. Installing");
						UpdateJar(latestVersion, jarDir);						
					} else {
						PrintWithLineGap("CLI is up to date");
					}
				}
			}
						
		} catch (Exception e) {
			// This also covers failures partway through UpdateJar, such as a failed move.
			System.out.println("Failed while checking cli for updates. The current version has not been altered");
			System.out.println("...");
		}
		
	}

}
