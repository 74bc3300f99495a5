/*
 * Stand-in for the maker's package install API (its checked exception), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.jcr.vault.packaging;

public class PackageException extends Exception {

    private static final long serialVersionUID = 1L;

    public PackageException(Throwable cause) {
        super(cause);
    }
}
