/*
 * Activator that publishes its started instance through a static field, so code without a bundle
 * reference can reach the plug-in's log and bundle.
 */
package com.bea.workshop.common.template.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the template service plug-in.
 */
public class TemplateServicePlugin extends Plugin {

	/**
	 * The started instance.
	 */
	private static TemplateServicePlugin _plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		_plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault returns null once stopping begins.
		_plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in, or null while it is not started
	 */
	public static TemplateServicePlugin getDefault() {
		return _plugin;
	}
}
