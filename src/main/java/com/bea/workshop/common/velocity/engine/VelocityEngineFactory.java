/*
 * Creates a new VelocityEngine on every call and initialises it from the given properties, so a
 * bad configuration surfaces as an exception from makeEngine rather than at first use.
 */
package com.bea.workshop.common.velocity.engine;

import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

/**
 * Builds Velocity engines.
 */
public class VelocityEngineFactory {

	/**
	 * @param properties the engine's configuration
	 * @return an engine set from all the properties, initialised
	 * @throws Exception when the engine fails to initialise
	 */
	public static VelocityEngine makeEngine(Properties properties) throws Exception {
		VelocityEngine engine = new VelocityEngine();
		engine.init(properties);
		return engine;
	}
}
