/*
 * Collects everything a servlet wants to return and writes it once in send. The put, addMessage
 * and setError calls fill the data object, the message array and the set of message types. The
 * setters choose status, redirect, origin and caching headers, and iframe transport. Each of these
 * returns the builder so calls can be chained. send then either issues an HTTP redirect or builds
 * one body from the collected state, so every call must come before it.
 */
package com.adobe.mac.core.api.client;

import com.adobe.mac.core.api.MacServletUtils;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects what a servlet answers and sends it as one JSON object: the data keys, the user
 * messages under "messages" (see MacServletUtils.message) and a "redirect". An error sets the
 * status and adds an error message.
 * The body is sent as JSON, as JSONP for the jsonp extension (the "callback" parameter names the
 * function), or, with the iframe transport, as HTML holding the JSON in a textarea. A redirect on
 * an html request without iframe transport is sent as an HTTP redirect.
 */
public class ResponseBuilder extends MacServletUtils {

    private static final Logger log = LoggerFactory.getLogger(ResponseBuilder.class);

    public static final String ALL_ORIGINS = "*";

    private final JSONObject data = new JSONObject();
    private final JSONArray messages = new JSONArray();
    /**
     * Records which message types were added, so hasMessages can answer without scanning the JSON
     * array. It only grows.
     */
    private final Set<MessageType> messageTypes = EnumSet.noneOf(MessageType.class);
    /**
     * Only setError changes the status, and the last setError wins.
     */
    private int status = HttpServletResponse.SC_OK;
    private String redirect;
    private String allowedOrigins;
    private boolean iframeTransport;
    private boolean preventCaching;

    public ResponseBuilder put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked so that chained put calls need no try block.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public ResponseBuilder addMessage(MessageType type, UserMsg msg) {
        return add(type, null, msg.getText());
    }

    /**
     * Adds an error message: the exception's own when it is meant for the user, else msg as the
     * heading over the exception's message.
     */
    public ResponseBuilder addMessage(Throwable t, UserMsg msg) {
        // Every error message is logged with its cause, even one that is meant for the user.
        log.error(msg.getText(), t);
        if (t instanceof MacUserException) {
            // The user's own message replaces msg entirely, so msg shows up only in the log.
            return addMessage(MessageType.ERROR, ((MacUserException) t).getUserMsg());
        }
        // String.valueOf turns a missing exception message into the text "null". For example, msg
        // "Upload failed" and an exception without a message give heading "Upload failed" with
        // content "null".
        return add(MessageType.ERROR, msg.getText(), String.valueOf(t.getMessage()));
    }

    private ResponseBuilder add(MessageType type, String heading, String content) {
        try {
            messages.put(message(type, heading, content, null));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        messageTypes.add(type);
        return this;
    }

    public boolean hasMessages() {
        return !messageTypes.isEmpty();
    }

    public boolean hasMessages(MessageType type) {
        return messageTypes.contains(type);
    }

    public ResponseBuilder setError(String message) {
        return setError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }

    public ResponseBuilder setError(int status, String message) {
        this.status = status;
        // The UserMsg has no arguments, so its text is taken as given and braces in the message
        // are not read as placeholders.
        return addMessage(MessageType.ERROR, new UserMsg(String.valueOf(message)));
    }

    public ResponseBuilder setRedirect(String redirect) {
        this.redirect = redirect;
        return this;
    }

    public ResponseBuilder setIframeTransport(boolean iframeTransport) {
        this.iframeTransport = iframeTransport;
        return this;
    }

    public ResponseBuilder setPreventCaching(boolean preventCaching) {
        this.preventCaching = preventCaching;
        return this;
    }

    public ResponseBuilder setAllowedOrigins(String allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
        return this;
    }

    /**
     * Sets the header directly, so a caller can set it without building a response.
     */
    public static void setAllowedOrigins(SlingHttpServletRequest request, SlingHttpServletResponse response,
            String allowedOrigins) {
        response.setHeader("Access-Control-Allow-Origin", allowedOrigins);
    }

    public void send(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        if (allowedOrigins != null) {
            setAllowedOrigins(request, response, allowedOrigins);
        }
        if (preventCaching) {
            // These headers are set before the redirect branch and before any body is written, so
            // they apply to both kinds of answer.
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
        }
        String extension = request.getRequestPathInfo().getExtension();
        // A redirect needs all four conditions. For example, a .html request with
        // setRedirect("/x") and only an INFO message gets an HTTP redirect, and its data and
        // messages are dropped. Any ERROR message forces the JSON body instead. A null extension
        // does not match "html".
        if (redirect != null && !iframeTransport && "html".equals(extension) && !hasMessages(MessageType.ERROR)) {
            response.sendRedirect(redirect);
            return;
        }
        String json;
        try {
            JSONObject body = new JSONObject();
            // The data are copied into a fresh object, and MESSAGES is put afterwards, so a data
            // key with that name is replaced when messages exist. putOpt skips a null redirect, so
            // a data key named like REDIRECT survives in that case.
            for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                String key = keys.next();
                body.put(key, data.get(key));
            }
            if (messages.length() > 0) {
                body.put(MESSAGES, messages);
            }
            body.putOpt(REDIRECT, redirect);
            json = body.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The status is applied only here, so on the redirect path the status from setError is
        // never sent.
        response.setStatus(status);
        response.setCharacterEncoding("UTF-8");
        if (iframeTransport) {
            response.setContentType("text/html");
            // escapeHtml4 turns characters such as < into entities, so text inside a message
            // cannot close the textarea early.
            response.getWriter().write("<textarea>" + StringEscapeUtils.escapeHtml4(json) + "</textarea>");
        } else if ("jsonp".equals(extension)) {
            response.setContentType("application/javascript");
            // The callback parameter is written in front exactly as it was received. For example,
            // callback=cb gives cb({...});.
            response.getWriter().write(request.getParameter("callback") + "(" + json + ");");
        } else {
            setContentTypeToJSON(response);
            response.getWriter().write(json);
        }
    }
}
