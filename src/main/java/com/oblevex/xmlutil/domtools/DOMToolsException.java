/*
 * Checked exception for failures in the DOM and XPath helpers.
 */
package com.oblevex.xmlutil.domtools;

public class DOMToolsException extends Exception {
	
	public DOMToolsException() {
		super();	
	}
	
	public DOMToolsException(String msg) {
		super(msg);
	}
}
