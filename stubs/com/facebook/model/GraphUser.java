// Stand-in for the Facebook SDK 3 class of the same name: the SDK's sign-in needs Facebook's servers,
// which cannot be reached from here.
package com.facebook.model;

import java.util.Map;

/**
 * Also an interface in the SDK.
 */
public class GraphUser extends GraphObject {

	public GraphUser(Map<String, Object> properties) {
		super(properties);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getName() {
		return (String) getProperty("name");
	}
}
