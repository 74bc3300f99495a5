/*
 * Carries a message alone to MacException, passing null as the cause.
 */
package com.adobe.mac.core.api;

public class DanglingReferenceException extends MacException{

	private static final long serialVersionUID = -2714582899972317894L;

	public DanglingReferenceException(String message) {
        super(message, null);
    }
}
