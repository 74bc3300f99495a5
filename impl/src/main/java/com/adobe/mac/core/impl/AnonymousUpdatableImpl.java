/*
 * Updatable for callers with no stored per-user state: it writes nothing and reports 0 for both
 * the view-until time and the last user change.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.MacException;

import org.apache.sling.api.resource.Resource;

public class AnonymousUpdatableImpl extends AbstractUpdatableImp {

  public AnonymousUpdatableImpl(Resource updatableResource) throws MacException {
    super(updatableResource);
  }



  @Override
  protected void setViewUntil(long viewUntil, boolean autoSave) {
    // No Setting
  }

  @Override
  protected long getViewUntil() {
    return 0;
  }



  @Override
  protected long getLastUserChange() {
    return 0;
  }
}
