/*
 * Stand-in for ksoap2-android's SoapObject: a SOAP method call, its namespace, name and properties in order.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {
	final String namespace, name;
	final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}
}
