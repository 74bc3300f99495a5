/*
 * Stand-in for the maker's package install API (the context an install hook gets), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.jcr.vault.packaging;

import javax.jcr.Session;

public interface InstallContext {

    enum Phase {
        PREPARE, INSTALLED, END
    }

    Phase getPhase();

    Session getSession();
}
