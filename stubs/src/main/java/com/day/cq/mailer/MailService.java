/*
 * Stand-in for the maker's mailer API (the mail service), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.mailer;

import org.apache.commons.mail.Email;

public interface MailService {

    void send(Email email) throws MailingException;
}
