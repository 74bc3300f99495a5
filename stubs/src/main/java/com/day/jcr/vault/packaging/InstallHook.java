/*
 * Stand-in for the maker's package install API (an install hook), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.jcr.vault.packaging;

public interface InstallHook {

    void execute(InstallContext context) throws PackageException;
}
