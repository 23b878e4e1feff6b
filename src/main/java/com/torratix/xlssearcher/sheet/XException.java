/*
 * Checked exception that keeps its readable text in xMessage instead of the Exception message,
 * with an optional cause; the static factories build the file-open and adapter variants.
 */
package com.torratix.xlssearcher.sheet;

@SuppressWarnings("serial")
public class XException extends Exception {
	public static final String invalidFileName = "Invalid file name";
	public static final String invalidInputStream = "Invalid input stream";
	public static final String fileOpenError = "File open error";

	public static XException FileOpenException(Exception e, String file_uri) {
		return new XException(fileOpenError + " (" + file_uri + ")", e);
	}
	public static XException AdapterException(Exception e) {
		return new XException("Adapter error", e);
	}

	public String xMessage;

	public XException(String message) {
		super();
		this.xMessage = message;
	}

	public XException(String message, Exception e) {
		super(e);
		this.xMessage = message;
	}
}
