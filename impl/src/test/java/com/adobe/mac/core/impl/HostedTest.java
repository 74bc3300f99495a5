/*
 * Base for the test classes: it starts one host per JVM in a static field shared by all subclasses
 * and provides helpers that call it over HTTP. get, post and multipart build a request and hand it
 * to send. send adds Basic credentials and an optional cookie, runs the request on one shared
 * HttpClient, and wraps the answer in Reply. uri reads the host's port, so it works only after
 * startHost has run.
 */
package com.adobe.mac.core.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import mac.host.Host;

import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.junit.BeforeClass;

/**
 * Runs the tests against one host per JVM, started with the seed (users alice, bob and carol of
 * tenant geometrixx; their passwords are their ids) and the test configuration.
 */
public abstract class HostedTest {

    /**
     * Static, so the host started for the first test class is reused by every later class in the
     * same JVM.
     */
    protected static Host host;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeClass
    public static void startHost() throws Exception {
        // JUnit calls this before each subclass, and the null check limits it to one start. Port 0
        // is passed in, and the port actually used is read back through host.getPort in uri.
        if (host == null) {
            host = Host.start(0, new File("../stubs/seed.json"), new File("src/test/resources/test-config.json"));
        }
    }

    /** A PNG image of the given size. */
    protected static byte[] png(int width, int height) throws Exception {
        // Encodes an empty transparent ARGB image through ImageIO. Only its dimensions and PNG
        // format matter to callers.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** A unique name for fresh input. */
    protected static String unique(String prefix) {
        // System.nanoTime makes successive names differ, so tests do not reuse data created by
        // earlier ones in the shared repository.
        return prefix + System.nanoTime();
    }

    protected static Reply get(String user, String path) throws Exception {
        return send(user, HttpRequest.newBuilder(uri(path)).GET(), null);
    }

    /** A form POST; a parameter given as String[] is sent once per value. */
    protected static Reply post(String user, String path, Object... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params alternates name and value, and the i + 1 bound skips a trailing name that has no
        // value.
        for (int i = 0; i + 1 < params.length; i += 2) {
            Object value = params[i + 1];
            // A String[] value is spread into repeated pairs, e.g. ids with {a, b} gives
            // ids=a&ids=b. Any other value is sent once through String.valueOf.
            for (Object v : value instanceof String[] ? (String[]) value : new Object[] { value }) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode((String) params[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(v), "UTF-8"));
            }
        }
        return send(user, HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())), null);
    }

    /**
     * A multipart POST of name and value pairs: a String value is a field, a byte[] value a file
     * named after the field, of the given type.
     */
    protected static Reply multipart(String user, String path, String fileType, Object... parts) throws Exception {
        // Each part opens with -- and this boundary; the body is closed by the boundary followed
        // by --.
        String boundary = "----mac" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < parts.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"").getBytes(StandardCharsets.UTF_8));
            if (parts[i + 1] instanceof byte[]) {
                // A byte[] part gets the filename <field>.bin and the caller's content type,
                // followed by the raw bytes. A String part gets only the blank line and its text.
                body.write(("; filename=\"" + parts[i] + ".bin\"\r\nContent-Type: " + fileType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write((byte[]) parts[i + 1]);
            } else {
                body.write(("\r\n\r\n" + parts[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(user, HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), null);
    }

    protected static Reply send(String user, HttpRequest.Builder request, String cookie) throws Exception {
        if (user != null) {
            // Each seed user's password equals its id, so user:user is the Basic credential. A
            // null user sends no Authorization header.
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response);
    }

    protected static URI uri(String path) {
        return URI.create("http://localhost:" + host.getPort() + path);
    }

    /** What the host answered. */
    protected static final class Reply {

        public final int status;
        public final String body;
        public final HttpResponse<String> response;

        Reply(HttpResponse<String> response) {
            this.response = response;
            this.status = response.statusCode();
            this.body = response.body();
        }

        public JSONObject json() throws Exception {
            // Some replies come wrapped in <textarea> with HTML-escaped JSON. The tags are cut off
            // and the entities decoded before parsing; any other body is parsed as it is.
            String text = body.startsWith("<textarea>") ? org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(
                    body.substring("<textarea>".length(), body.length() - "</textarea>".length())) : body;
            return new JSONObject(text);
        }

        public JSONArray array() throws Exception {
            return new JSONArray(body);
        }

        public String header(String name) {
            // Returns the first value of the header, or null when it is absent.
            return response.headers().firstValue(name).orElse(null);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
