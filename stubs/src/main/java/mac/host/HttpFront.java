/*
 * Stand-in for the host program's HTTP front (not available here): Basic authentication against
 * the repository, Sling's URL decomposition, servlet resolution by path or by resource type (with
 * its super types), selectors, extension and method, and Sling's default JSON rendering of a
 * resource that no servlet takes. Paths below /ims/ go to the identity stand-in.
 */
package mac.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.GuestCredentials;
import javax.jcr.LoginException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockServletContext;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpFront implements HttpHandler {

    private static final Logger log = LoggerFactory.getLogger(HttpFront.class);

    private static final ServletContext CONTEXT = new MockServletContext();

    private final Host host;
    private final Set<Servlet> initialized = Collections.synchronizedSet(new HashSet<Servlet>());

    HttpFront(Host host) {
        this.host = host;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            if (path.startsWith("/ims/")) {
                host.getIdentity().handle(exchange, body);
                return;
            }
            Session session = login(exchange);
            if (session == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"mac\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ResourceResolver resolver = null;
            try {
                Map<String, Object> authInfo = new HashMap<String, Object>();
                authInfo.put("user.jcr.session", session);
                resolver = host.getResourceResolverFactory().getResourceResolver(authInfo);
                serve(exchange, resolver, path, body);
            } finally {
                if (resolver != null) {
                    resolver.close();
                }
                session.logout();
            }
        } catch (Exception e) {
            log.error("Request failed: " + exchange.getRequestURI(), e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Basic credentials log into the repository, no credentials give the anonymous session, bad ones null. */
    private Session login(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return host.getRepository().login(new GuestCredentials(), null);
        }
        String userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int idx = userPass.indexOf(':');
        try {
            return host.getRepository().login(
                    new SimpleCredentials(userPass.substring(0, idx), userPass.substring(idx + 1).toCharArray()), null);
        } catch (LoginException e) {
            return null;
        }
    }

    private void serve(HttpExchange exchange, ResourceResolver resolver, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        // URL decomposition: a servlet path, else the longest existing resource before a dot
        Resource resource = null;
        String pathInfo = "";
        ServiceReference<Servlet> servletRef = null;
        for (ServiceReference<Servlet> ref : host.getBundleContext().getServiceReferences(Servlet.class, null)) {
            for (String p : values(ref.getProperty("sling.servlet.paths"))) {
                if (path.equals(p) || path.startsWith(p + ".") || path.startsWith(p + "/")) {
                    resource = new NonExistingResource(resolver, p);
                    pathInfo = path.substring(p.length());
                    servletRef = ref;
                }
            }
        }
        if (resource == null) {
            resource = resolver.getResource(path);
            for (int i = path.length() - 1; resource == null && i > 0; i--) {
                if (path.charAt(i) == '.') {
                    resource = resolver.getResource(path.substring(0, i));
                    pathInfo = path.substring(i);
                }
            }
            if (resource == null) {
                int dot = path.indexOf('.', path.lastIndexOf('/'));
                resource = new NonExistingResource(resolver, dot < 0 ? path : path.substring(0, dot));
                pathInfo = dot < 0 ? "" : path.substring(dot);
            }
        }
        String suffix = null;
        int slash = pathInfo.indexOf('/');
        if (slash >= 0) {
            suffix = pathInfo.substring(slash);
            pathInfo = pathInfo.substring(0, slash);
        }
        List<String> parts = new ArrayList<String>(Arrays.asList(pathInfo.split("\\.")));
        parts.removeAll(Collections.singleton(""));
        String extension = parts.isEmpty() ? null : parts.remove(parts.size() - 1);
        String selectors = parts.isEmpty() ? null : String.join(".", parts);

        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, host.getBundleContext());
        request.setMethod(method);
        request.setResource(resource);
        MockRequestPathInfo rpi = (MockRequestPathInfo) request.getRequestPathInfo();
        rpi.setResourcePath(resource.getPath());
        rpi.setSelectorString(selectors);
        rpi.setExtension(extension);
        rpi.setSuffix(suffix);
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        request.setServerName(hostHeader == null ? "localhost" : hostHeader.split(":")[0]);
        request.setServerPort(host.getPort());
        request.setRemoteUser("anonymous".equals(resolver.getUserID()) ? null : resolver.getUserID());
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            for (String v : h.getValue()) {
                request.addHeader(h.getKey(), v);
                if ("Cookie".equalsIgnoreCase(h.getKey())) {
                    for (String c : v.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2) {
                            request.addCookie(new Cookie(kv[0], kv[1]));
                        }
                    }
                }
            }
        }
        addParameters(request, exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // A request body sent without a Content-Type header is dropped, because setContent runs
        // only inside this check, whereas a servlet container still offers such a body through
        // getInputStream.
        if (contentType != null) {
            request.setContentType(contentType);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                addParameters(request, new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                addMultipart(request, contentType, body);
            } else {
                request.setContent(body);
            }
        }

        if (servletRef == null) {
            servletRef = resolveServlet(resolver, resource, method, selectors, extension);
        }
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        if (servletRef != null) {
            final Servlet servlet = host.getBundleContext().getService(servletRef);
            if (initialized.add(servlet)) {
                servlet.init(new ServletConfig() {
                    public String getServletName() {
                        return servlet.getClass().getName();
                    }

                    public ServletContext getServletContext() {
                        return CONTEXT;
                    }

                    public String getInitParameter(String name) {
                        return null;
                    }

                    public Enumeration<String> getInitParameterNames() {
                        return Collections.emptyEnumeration();
                    }
                });
            }
            servlet.service(request, response);
        } else if (("GET".equals(method) || "HEAD".equals(method)) && !(resource instanceof NonExistingResource)) {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : resource.getValueMap().entrySet()) {
                Object value = e.getValue();
                if (value instanceof Object[]) {
                    json.put(e.getKey(), new JSONArray(Arrays.asList((Object[]) value)));
                } else if (value instanceof Calendar) {
                    json.put(e.getKey(), ISO8601.format((Calendar) value));
                } else if (value instanceof InputStream) {
                    ((InputStream) value).close();
                } else {
                    json.put(e.getKey(), value);
                }
            }
            response.getWriter().write(json.toString());
        } else {
            response.setStatus(resource instanceof NonExistingResource ? 404 : 405);
        }
        for (String name : response.getHeaderNames()) {
            for (String value : response.getHeaders(name)) {
                exchange.getResponseHeaders().add(name, value);
            }
        }
        String type = response.getContentType();
        if (type != null && response.getCharacterEncoding() != null && !type.contains("charset")) {
            type = type + ";charset=" + response.getCharacterEncoding();
        }
        send(exchange, response.getStatus() == 0 ? 200 : response.getStatus(), type, response.getOutput());
    }

    /**
     * The most specific servlet for the resource type or its super types: a nearer type first,
     * then more selectors, then a named extension, then a named method.
     */
    private ServiceReference<Servlet> resolveServlet(ResourceResolver resolver, Resource resource, String method,
            String selectors, String extension) throws Exception {
        List<String> types = new ArrayList<String>();
        for (String type = resource.getResourceType(); type != null && !types.contains(type);
                type = resolver.getParentResourceType(type)) {
            types.add(type);
        }
        types.add("sling/servlet/default");
        ServiceReference<Servlet> best = null;
        int bestScore = -1;
        for (ServiceReference<Servlet> ref : host.getBundleContext().getServiceReferences(Servlet.class, null)) {
            List<String> servletTypes = values(ref.getProperty("sling.servlet.resourceTypes"));
            List<String> methods = values(ref.getProperty("sling.servlet.methods"));
            List<String> extensions = values(ref.getProperty("sling.servlet.extensions"));
            List<String> servletSelectors = values(ref.getProperty("sling.servlet.selectors"));
            int typeIndex = -1;
            for (int i = 0; i < types.size() && typeIndex < 0; i++) {
                if (servletTypes.contains(types.get(i))) {
                    typeIndex = i;
                }
            }
            boolean methodOk = methods.isEmpty() ? "GET".equals(method) || "HEAD".equals(method) : methods.contains(method);
            boolean extensionOk = extensions.isEmpty() || extensions.contains(extension);
            int selectorCount = 0;
            if (!servletSelectors.isEmpty()) {
                for (String s : servletSelectors) {
                    if (selectors != null && (selectors.equals(s) || selectors.startsWith(s + "."))) {
                        selectorCount = s.split("\\.").length;
                    }
                }
                if (selectorCount == 0) {
                    continue;
                }
            }
            if (typeIndex < 0 || !methodOk || !extensionOk) {
                continue;
            }
            int score = (types.size() - typeIndex) * 1000 + selectorCount * 10 + (extensions.isEmpty() ? 0 : 2)
                    + (methods.isEmpty() ? 0 : 1);
            if (score > bestScore) {
                best = ref;
                bestScore = score;
            }
        }
        return best;
    }

    private static List<String> values(Object property) {
        if (property == null) {
            return Collections.emptyList();
        }
        if (property instanceof String[]) {
            return Arrays.asList((String[]) property);
        }
        return Collections.singletonList(String.valueOf(property));
    }

    private static void addParameters(MockSlingHttpServletRequest request, String query) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            request.addRequestParameter(URLDecoder.decode(kv[0], "UTF-8"),
                    kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    /** Multipart fields and files, parsed by commons-fileupload. */
    private static void addMultipart(MockSlingHttpServletRequest request, final String contentType, final byte[] body)
            throws Exception {
        FileUpload upload = new FileUpload(new DiskFileItemFactory());
        List<FileItem> items = upload.parseRequest(new UploadContext() {
            public long contentLength() {
                return body.length;
            }

            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return contentType;
            }

            public int getContentLength() {
                return body.length;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        });
        for (FileItem item : items) {
            if (item.isFormField()) {
                request.addRequestParameter(item.getFieldName(), item.getString("UTF-8"));
            } else {
                request.addRequestParameter(item.getFieldName(), item.get(), item.getContentType(), item.getName());
            }
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
