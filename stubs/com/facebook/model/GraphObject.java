// Stand-in for the Facebook SDK 3 class of the same name: the SDK's sign-in needs Facebook's servers,
// which cannot be reached from here. Holds the properties of a graph answer.
package com.facebook.model;

import java.util.Map;

/**
 * An interface in the SDK, made through GraphObject.Factory.
 */
public class GraphObject {

	private final Map<String, Object> properties;

	public GraphObject(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}
}
