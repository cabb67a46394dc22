/*
 * Writes timestamped log lines to the console and to a size-capped file under the user's home
 * directory, keeping one rotated backup. The static initializer opens the file when the class
 * loads. openLog rotates an oversized file, creates it with owner-only permissions where possible,
 * seeds the byte counter from its length and writes a session header. writeLine appends and
 * flushes, then closes, rotates and reopens once the counted size reaches the cap. If opening
 * fails the writer stays null, so file output is skipped while console output continues.
 */
package app.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
	
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Cap of 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	private static final long maxLogSize = 5 * 1024 * 1024;
	private static PrintWriter logWriter = null;
	private static File logFile;
	private static long bytesWritten;

	static {
		openLog();
	}

	private static void openLog() {
		try {
			File logDir = new File(System.getProperty("user.home"), ".wdm");
			logDir.mkdirs();
			logFile = new File(logDir, "wdm_debug.log");
			// File.length() is 0 for a missing file, so a new file is never rotated here.
			if (logFile.length() >= maxLogSize) {
				rotateLog();
			}
			if (!logFile.exists()) {
				// owner-only permissions where the file system supports them
				try {
					Files.createFile(logFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				} catch (UnsupportedOperationException | IOException ignored) {
				}
			}
			bytesWritten = logFile.length();
			// Append mode with auto-flush on println, so earlier sessions are kept.
			logWriter = new PrintWriter(new FileWriter(logFile, true), true);
			logWriter.println("=== WDM LOG SESSION STARTED: " + timestampFormat.format(new Date()) + " build: " + BuildInfo.getBuildName() + " ===");
		} catch (Throwable ex) {
			// A null writer turns off file output and makes getLogFile return null.
			logWriter = null;
		}
	}

	public synchronized static File getLogFile() {
		return logWriter == null ? null : logFile;
	}

	private static void rotateLog() {
		try {
			File backup = new File(logFile.getPath() + ".1");
			// REPLACE_EXISTING overwrites the previous ".1" file, so only one backup is ever kept.
			Files.move(logFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Throwable ignored) {
			// If the move fails, the log is deleted instead, which drops its contents.
			logFile.delete();
		}
	}

	public synchronized static void writeLine(String line) {
		if (logWriter == null)
			return;

		logWriter.println(line);
		logWriter.flush();
		// approximate size: characters plus line terminator
		bytesWritten += line.length() + 1;
		// For example, a counter at 5,242,870 plus a 20-character line gives 5,242,891, which
		// triggers rotation.
		if (bytesWritten >= maxLogSize) {
			logWriter.close();
			rotateLog();
			// openLog sets bytesWritten again from the new file's length.
			openLog();
		}
	}

	private static PrintStream stdout() {
		return System.out;
	}

	private static PrintStream stderr() {
		return System.err;
	}

	public synchronized static void log(Object message) {
		String timestamp = timestampFormat.format(new Date());
		if (message instanceof Throwable) {
			String line = "[" + timestamp + "][" + Thread.currentThread().getName() + "] ERROR: " + ((Throwable) message).getMessage();
			stderr().print("[ " + Thread.currentThread().getName() + " ] ");
			((Throwable) message).printStackTrace(stderr());
			if (logWriter != null) {
				StringWriter sw = new StringWriter();
				((Throwable) message).printStackTrace(new PrintWriter(sw));
				// trim strips the trace's trailing line break so println adds no blank line.
				line += System.lineSeparator() + sw.toString().trim();
				writeLine(line);
			}
		} else {
			String line = "[" + timestamp + "][" + Thread.currentThread().getName() + "] " + message;
			// The console line has no timestamp; only the file line carries one.
			stdout().println("[ " + Thread.currentThread().getName() + " ] " + message);
			writeLine(line);
		}
	}
}
