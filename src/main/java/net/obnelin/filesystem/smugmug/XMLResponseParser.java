/*
 * Parses an XML-RPC response stream with the Apache XmlRpc parser and returns the value the parser
 * last passed to objectParsed.
 */
package net.obnelin.filesystem.smugmug;

import java.io.InputStream;

import org.apache.xmlrpc.XmlRpc;

class XMLResponseParser extends XmlRpc {
	private Object result;

	XMLResponseParser() throws ClassNotFoundException {
	}

	protected void objectParsed(Object what) {
		this.result = what;
	}

	protected Object parseRPC(InputStream is) {
		// Reflection and parse failures are printed, not thrown, so the result can be null or left
		// over from an earlier parse.
		try {
			// parse is package-private in org.apache.xmlrpc
			java.lang.reflect.Method parse = XmlRpc.class.getDeclaredMethod("parse", InputStream.class);
			parse.setAccessible(true);
			parse.invoke(this, is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
