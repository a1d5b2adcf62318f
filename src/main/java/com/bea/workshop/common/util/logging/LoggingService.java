/*
 * Static helpers that map errors, warnings and debug text onto Eclipse log severities and write
 * one Status per call to the given plug-in's log.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to a plug-in's Eclipse log.
 */
public class LoggingService {

	public static void logException(Plugin plugin, Throwable t) {
		// Without an explicit message, the throwable's localized message is used, and that may be
		// null.
		logException(plugin, t, t.getLocalizedMessage());
	}

	public static void logException(Plugin plugin, Throwable t, String message) {
		log(plugin, IStatus.ERROR, message, t);
	}

	public static void logWarning(Plugin plugin, String message) {
		log(plugin, IStatus.WARNING, message, null);
	}

	/**
	 * The Eclipse log has no debug severity: debug messages are written as information.
	 */
	public static void logDebug(Plugin plugin, String message) {
		log(plugin, IStatus.INFO, message, null);
	}

	private static void log(Plugin plugin, int severity, String message, Throwable t) {
		// The bundle's symbolic name becomes the status's plug-in ID.
		String id = plugin.getBundle().getSymbolicName();
		plugin.getLog().log(new Status(severity, id, IStatus.OK, message, t));
	}
}
