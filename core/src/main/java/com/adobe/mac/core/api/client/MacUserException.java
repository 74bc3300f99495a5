package com.adobe.mac.core.api.client;

import com.adobe.mac.core.api.MacException;

/**
 * A MacException whose message is meant for the user as it is.
 */
public class MacUserException extends MacException {

    private static final long serialVersionUID = 8851375029651960223L;

    private final UserMsg userMsg;

    public MacUserException(UserMsg userMsg) {
        super(userMsg.getText());
        this.userMsg = userMsg;
    }

    public UserMsg getUserMsg() {
        return userMsg;
    }
}
