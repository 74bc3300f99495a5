/*
 * Stand-in for the maker's DAM API (creates assets through a resolver), which is not available here.
 * Only the members this project calls; written from its callers.
 */
package com.day.cq.dam.api;

import java.io.InputStream;

public interface AssetManager {

    Asset createAsset(String path, InputStream is, String mimeType, boolean doSave);
}
