package com.adobe.mac.core.api.productcontext;

import com.adobe.mac.core.api.MarketingProduct;

/**
 * The access of a user to a product within an organization, with its parameters (e.g.
 * owningEntity, tenant_id, label).
 */
public interface ProductContext {

    /**
     * Where the context was read from: the user's projected product contexts or the product
     * context groups of the user's organizations.
     */
    public enum Source {
        PRODUCT_CONTEXT, HELPER_GROUP
    }

    public MarketingProduct getProduct();

    /**
     * @return the organization owning the context
     */
    public String getOrgId();

    public String getParameter(String name);
}
