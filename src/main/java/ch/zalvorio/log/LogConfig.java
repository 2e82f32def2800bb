package ch.zalvorio.log;

import java.util.HashSet;

/**
 * What Log prints: the lowest level shown and the packages and classes kept quiet (null mutes
 * none).
 */
public interface LogConfig {
	byte getLogLevel();

	HashSet<String> getPackagesToMute();

	HashSet<Class<?>> getClassesToMute();
}
