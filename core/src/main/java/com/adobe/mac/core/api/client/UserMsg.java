package com.adobe.mac.core.api.client;

import java.text.MessageFormat;

/**
 * A message shown to the user: a text with {0}, {1} ... placeholders, a note for translators and
 * the arguments that fill the placeholders.
 */
public class UserMsg {

    private final String text;
    private final String comment;
    private final Object[] args;

    public UserMsg(String text) {
        this(text, null);
    }

    public UserMsg(String text, String comment, Object... args) {
        this.text = text;
        this.comment = comment;
        this.args = args;
    }

    public String getComment() {
        return comment;
    }

    /**
     * @return the text with its placeholders filled; without arguments the text as given
     */
    public String getText() {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    @Override
    public String toString() {
        return getText();
    }
}
