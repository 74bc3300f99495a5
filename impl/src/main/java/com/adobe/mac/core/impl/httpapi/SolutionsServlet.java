/*
 * Lists the marketing solutions available to the current user as JSON name and home-URL pairs.
 * Products come from the user's product contexts in MacHelper, with TARTAN filtered out, and are
 * deduplicated and sorted in a TreeSet. Each one's URL is looked up in MacConfig for the user's
 * tenant. Products without a URL are dropped, with a warning for every product except DAYCARE.
 * Errors are logged and returned through ResponseBuilder.
 */
package com.adobe.mac.core.impl.httpapi;

import com.adobe.mac.core.api.MacConfig;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.MarketingProduct;
import com.adobe.mac.core.api.client.ResponseBuilder;
import com.adobe.mac.core.api.productcontext.ProductContext;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns solutions configuration.
 */
@SlingServlet(
    resourceTypes = { "mac/components/header/solutions" },
    extensions = { "json", "jsonp" },
    methods = { "GET" }
)
public class SolutionsServlet extends SlingSafeMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionsServlet.class);

    @Reference
    private MacHelper macHelper = null;

    @Reference
    private MacConfig macConfig = null;


    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        ResponseBuilder rb = new ResponseBuilder().setAllowedOrigins(ResponseBuilder.ALL_ORIGINS);

        try {
            ResourceResolver resolver = request.getResourceResolver();
            String userId = resolver.getUserID();
            // The set removes duplicates, since several contexts can share a product. It also
            // orders entries by the products' natural ordering, which is enum declaration order
            // because MarketingProduct is switched on below.
            Set<MarketingProduct> products = new TreeSet<MarketingProduct>();

            // Get and normalize product contexts.
            Collection<ProductContext> productContexts =
                macHelper.getProductContexts(resolver, userId, null);
            for (ProductContext productContext : productContexts) {
                MarketingProduct product = productContext.getProduct();
                // Tartan is left out of the list.
                if (product != MarketingProduct.TARTAN) {
                    products.add(product);
                }
            }

            // A single tenant id is looked up once and used for every product's URL below.
            String tenantId = macHelper.getTenantId(resolver, userId);

            // Generate solutions info.
            JSONArray solutions = new JSONArray();
            for (MarketingProduct product : products) {
                String url = macConfig.getProductHomeUrl(tenantId, product);

                // Only null or empty URLs reach this switch; a non-empty configured URL is used as
                // is.
                if (StringUtils.isEmpty(url)) {
                    switch (product) {
                        case TARTAN:
                            url = macHelper.getExternalLink(request, "");
                            break;
                        case DAYCARE:
                            // DAYCARE without a URL is skipped silently, while any other product
                            // without a URL is skipped with a warning.
                            continue;
                        default:
                            LOGGER.warn("No home URL for product: {}", product.getName());
                            continue;
                    }
                }

                // Entries keep the set's sorted order, and each is named with the product's long
                // name.
                JSONObject solution = new JSONObject()
                    .put("name", product.getLongName())
                    .put("url", url);
                solutions.put(solution);
            }

            rb.put("solutions", solutions);
        } catch (Exception e) {
            LOGGER.error("Servlet error: ", e);
            rb.setError(e.getMessage());
        }

        rb.send(request, response);
    }

    // Both references follow the same rule: unbinding clears a field only when the departing
    // instance is the one currently held.
    protected void bindMacHelper(MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    protected void unbindMacHelper(MacHelper helper) {
        if (macHelper == helper) {
            macHelper = null;
        }
    }

    protected void bindMacConfig(MacConfig macConfig) {
        this.macConfig = macConfig;
    }

    protected void unbindMacConfig(MacConfig config) {
        if (macConfig == config) {
            macConfig = null;
        }
    }

}
