/*
 * Checked exception whose message joins the text and the XPath query.
 */
package com.oblevex.xmlutil.domtools;

public class XPathException extends DOMToolsException {
	
	public XPathException() {
		super();	
	}
	
	public XPathException(String msg, String XPath) {
		super(msg + ": " + XPath);
	}
}
