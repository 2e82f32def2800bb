/*
 * Prints debug lines to standard output using static settings that init() fills from a properties
 * reader. d() checks the switch and the level, finds its caller on the stack, drops muted packages
 * and classes, then prefixes an optional date and the caller's name.
 */
package ch.zalvorio.log;

import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Debug log to standard output. Log.init() reads the properties showLogs, logClassSimpleName and
 * dateFormat (a SimpleDateFormat pattern; empty prints no date). Each line names the calling class.
 */
public final class Log {
	private static final byte LEVEL_DEBUG = 1;

	private static volatile boolean showLogs = false;
	private static volatile boolean simpleName = true;
	private static volatile String dateFormat = "";
	private static volatile LogConfig config = null;

	private Log() {
	}

	public static void init(Reader properties, LogConfig logConfig) {
		Properties p = new Properties();
		try {
			p.load(properties);
		} catch (IOException e) {
			// unreadable properties keep the defaults
		}
		showLogs = Boolean.parseBoolean(p.getProperty("showLogs", "false").trim());
		simpleName = Boolean.parseBoolean(p.getProperty("logClassSimpleName", "true").trim());
		dateFormat = p.getProperty("dateFormat", "").trim();
		config = logConfig;
	}

	public static void d(String message) {
		// Read once, so every check below sees the same config even if init() runs meanwhile.
		LogConfig c = config;
		if (!showLogs || (c != null && c.getLogLevel() > LEVEL_DEBUG)) {
			return;
		}
		// Element 1 of a fresh stack trace is whoever called d(); element 0 is d() itself.
		String caller = new Throwable().getStackTrace()[1].getClassName();
		int dot = caller.lastIndexOf('.');
		// A caller in the default package has no dot and gets an empty package name.
		String pkg = dot < 0 ? "" : caller.substring(0, dot);
		if (c != null && c.getPackagesToMute() != null && c.getPackagesToMute().contains(pkg)) {
			return;
		}
		if (c != null && c.getClassesToMute() != null) {
			for (Class<?> muted : c.getClassesToMute()) {
				if (muted.getName().equals(caller)) {
					return;
				}
			}
		}
		String date = dateFormat.isEmpty() ? "" : new SimpleDateFormat(dateFormat).format(new Date()) + " ";
		System.out.println(date + "D/" + (simpleName ? caller.substring(dot + 1) : caller) + ": " + message);
	}
}
