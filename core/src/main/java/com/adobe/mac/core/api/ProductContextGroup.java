package com.adobe.mac.core.api;

/**
 * A group of an organization that grants a product context: its name is the product's service
 * code and the product context joined by a colon, e.g. "mac_tartan:acme" gives the tenant acme.
 */
public class ProductContextGroup {

    private final String orgId;
    private final String groupName;
    private final MarketingProduct product;
    private final String productContext;

    /**
     * @throws IllegalArgumentException if the group name is not the name of a product context group
     */
    public ProductContextGroup(String orgId, String groupName) {
        int idx = groupName.indexOf(':');
        if (idx <= 0 || idx == groupName.length() - 1) {
            throw new IllegalArgumentException("not a product context group: " + groupName);
        }
        this.orgId = orgId;
        this.groupName = groupName;
        this.product = MarketingProduct.getByServiceCode(groupName.substring(0, idx));
        this.productContext = groupName.substring(idx + 1);
    }

    public String getOrgId() {
        return orgId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the product, or null when the service code names no known product
     */
    public MarketingProduct getProduct() {
        return product;
    }

    public String getProductContext() {
        return productContext;
    }

    /**
     * @param withProduct whether the product's name is put in front, e.g. "Daycare acme"
     */
    public String getDisplayName(boolean withProduct) {
        return withProduct && product != null ? product.getLongName() + " " + productContext : productContext;
    }
}
