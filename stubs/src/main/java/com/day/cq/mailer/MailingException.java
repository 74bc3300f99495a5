/*
 * Stand-in for the maker's mailer API (its checked exception), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.mailer;

public class MailingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MailingException(String message, Throwable cause) {
        super(message, cause);
    }
}
