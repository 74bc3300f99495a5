/*
 * Stand-in for the maker's mailer API (a gateway for one message type), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.mailer;

public interface MessageGateway<T> {

    void send(T message);
}
