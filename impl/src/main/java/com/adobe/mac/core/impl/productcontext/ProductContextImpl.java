package com.adobe.mac.core.impl.productcontext;

import com.adobe.mac.core.api.MarketingProduct;
import com.adobe.mac.core.api.productcontext.ProductContext;

import java.util.Map;

/**
 * A product context read from the identity profile. The owning organization is its
 * "owningEntity" parameter. Contexts of the same product with the same parameters are equal,
 * whatever their source, so the source is not kept.
 */
public class ProductContextImpl implements ProductContext {

    private final MarketingProduct product;
    private final Map<String, String> params;

    public ProductContextImpl(Source source, MarketingProduct product, Map<String, String> params) {
        this.product = product;
        this.params = params;
    }

    @Override
    public MarketingProduct getProduct() {
        return product;
    }

    @Override
    public String getOrgId() {
        return params.get("owningEntity");
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProductContextImpl)) {
            return false;
        }
        ProductContextImpl other = (ProductContextImpl) o;
        return product == other.product && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        return 31 * product.hashCode() + params.hashCode();
    }
}
