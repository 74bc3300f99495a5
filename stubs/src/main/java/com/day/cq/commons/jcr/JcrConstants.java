/*
 * Stand-in for the maker's JCR name constants, which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.commons.jcr;

public interface JcrConstants {

    String JCR_CONTENT = "jcr:content";
    String JCR_TITLE = "jcr:title";
    String JCR_DESCRIPTION = "jcr:description";
    String JCR_CREATED_BY = "jcr:createdBy";
    String JCR_DATA = "jcr:data";
    String JCR_MIMETYPE = "jcr:mimeType";
    String NT_FILE = "nt:file";
    String NT_RESOURCE = "nt:resource";
    String NT_UNSTRUCTURED = "nt:unstructured";
}
