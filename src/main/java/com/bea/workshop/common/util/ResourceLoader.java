/*
 * Looks up a message pattern by key in the class's bundle for the default locale and fills in its
 * arguments with MessageFormat.
 */
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats the messages of a class. They are read from the properties file named after the
 * class, beside it: com/x/Foo.properties for com.x.Foo.
 */
public class ResourceLoader {

	private ResourceBundle _bundle;

	public ResourceLoader(Class<?> owner) {
		// Loading through the owner's class loader finds the properties file beside the class; a
		// missing file throws MissingResourceException here.
		_bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader());
	}

	/**
	 * @param key the message key
	 * @param args the values of the message's {0}, {1}, ... arguments
	 * @return the formatted message
	 */
	public String resource(String key, Object[] args) {
		return MessageFormat.format(_bundle.getString(key), args);
	}
}
