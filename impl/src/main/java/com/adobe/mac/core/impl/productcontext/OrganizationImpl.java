/*
 * Represents an organization built from a tenant product context plus a display name. Its id and
 * tenant id are read from that context, and per-product solution contexts are collected in a map.
 * Organizations sort by name, ignoring case, with null names first.
 */
package com.adobe.mac.core.impl.productcontext;

import com.adobe.mac.core.api.MarketingProduct;
import com.adobe.mac.core.api.productcontext.Organization;
import com.adobe.mac.core.api.productcontext.ProductContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OrganizationImpl implements Organization {

    private ProductContext tenantPC;
    private String name;

    /**
     * Keyed by each context's own product, so adding a second context for the same product
     * replaces the earlier one; the values view returned by getSolutionPCs has no fixed order.
     */
    private Map<MarketingProduct, ProductContext> solutionPCs = new HashMap<MarketingProduct, ProductContext>();
    
    public OrganizationImpl(ProductContext tenantPC, String orgName) {
        this.tenantPC = tenantPC;
        this.name = orgName;
    }

    @Override
    public String getId() {
        return tenantPC.getOrgId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTenantId() {
        return tenantPC.getParameter("tenant_id");
    }

    public Collection<ProductContext> getSolutionPCs() {
        return solutionPCs.values();
    }

    public ProductContext getSolutionPC(MarketingProduct product) {
        return solutionPCs.get(product);
    }
    
    public void addSolutionPC(ProductContext solutionPC) {
        solutionPCs.put(solutionPC.getProduct(), solutionPC);
    }

    @Override
    public int compareTo(Organization o) {
        // Two null names compare equal and a null name sorts before any non-null one; otherwise
        // comparing "acme" with "Beta" gives a negative result because case is ignored.
        if (name == null) {
            return o.getName() == null ? 0 : -1;
        }
        return o.getName() == null ? 1 : name.compareToIgnoreCase(o.getName());
    }
}
