/*
 * Static servlet helpers that set a JSON response type, build the current page path and build JSON
 * message objects. Each typed shortcut passes its MessageType to the two-argument message, which
 * calls the four-argument form with no heading or closable flag, so every message has one shape.
 */
package com.adobe.mac.core.api;

import com.day.cq.wcm.api.PageManager;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

public class MacServletUtils {

    public static final String MESSAGES = "messages";

    public static final String MESSAGE = "message";

    public static final String REFRESH = "refresh";
    public static final String REDIRECT = "redirect";

    public enum MessageType {
        ERROR,
        NOTICE,
        SUCCESS,
        INFO,
        HELP
    }

    /**
     * The encoding is set together with the type because the servlet API applies it only if it is
     * set before the response writer is obtained.
     */
    public static void setContentTypeToJSON(HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
    }

    /**
     * Prefixes the context path to the path of the page holding the request resource, e.g. context
     * /app and page /content/x give /app/content/x; the resource must lie within a page.
     */
    public static String getCurrentPagePath(SlingHttpServletRequest request) {
        PageManager pageManager = request.getResourceResolver().adaptTo(PageManager.class);
        return request.getContextPath() + pageManager.getContainingPage(request.getResource()).getPath();
    }

    public static JSONObject error(String content) throws JSONException {
        return MacServletUtils.message(MessageType.ERROR, content);
    }

    public static JSONObject notice(String content) throws JSONException {
        return MacServletUtils.message(MessageType.NOTICE, content);
    }

    public static JSONObject success(String content) throws JSONException {
        return MacServletUtils.message(MessageType.SUCCESS, content);
    }

    public static JSONObject info(String content) throws JSONException {
        return MacServletUtils.message(MessageType.INFO, content);
      }

    public static JSONObject help(String content) throws JSONException {
        return MacServletUtils.message(MessageType.HELP, content);
      }

    public static JSONObject message(MessageType type, String content) throws JSONException {
        return MacServletUtils.message(type, null, content, null);
    }

    /**
     * putOpt leaves heading and closable out when they are null, so error("Failed") yields
     * {"type":"error","content":"Failed"}; the enum name is lowercased for the type.
     */
    public static JSONObject message(MessageType type, String heading, String content, Boolean closable) throws JSONException {
        return new JSONObject()
                .put("type", type.name().toLowerCase())
                .putOpt("heading", heading)
                .put("content", content)
                .putOpt("closable", closable);
    }
}
