// Stand-in for the share service's SDK, which can't be had here: a failed call.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
	public SocializeException(String message) {
		super(message);
	}
}
