package com.adobe.mac.core.api;

/**
 * The marketing products a user can have, known by the service code of their product contexts.
 * The URLs of a product come from /etc/mac/products.json, keyed by the constant's name.
 */
public enum MarketingProduct {

    TARTAN("tartan", "Marketing Collaboration", "mac_tartan"),
    DAYCARE("daycare", "Daycare", "mac_daycare");

    private final String name;
    private final String longName;
    private final String serviceCode;

    private MarketingProduct(String name, String longName, String serviceCode) {
        this.name = name;
        this.longName = longName;
        this.serviceCode = serviceCode;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return longName;
    }

    /**
     * @return the product of the service code, or null for a code no product has.
     */
    public static MarketingProduct getByServiceCode(String serviceCode) {
        for (MarketingProduct product : values()) {
            if (product.serviceCode.equals(serviceCode)) {
                return product;
            }
        }
        return null;
    }
}
