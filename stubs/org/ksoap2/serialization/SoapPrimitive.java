/*
 * Stand-in for ksoap2-android's SoapPrimitive: a simple value of a SOAP reply, its text as toString().
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String namespace, name, value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return value;
	}
}
