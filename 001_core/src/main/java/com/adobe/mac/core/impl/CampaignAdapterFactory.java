package com.adobe.mac.core.impl;

import com.adobe.mac.core.Campaign;
import com.adobe.mac.core.CampaignManager;
import com.adobe.mac.core.MacHelper;
import com.adobe.scc.api.SCSyncService;
import com.day.cq.wcm.api.Page;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

public class CampaignAdapterFactory implements AdapterFactory {

  public static final String[] ADAPTER_CLASSES = new String[] {
      Campaign.class.getName(), CampaignManager.class.getName()
  };

  public static final String[] ADAPTABLE_CLASSES = new String[] {
      Page.class.getName(), Resource.class.getName(), ResourceResolver.class.getName()
  };

  private MacHelper macHelper;

  private ResourceResolverFactory resourceResolverFactory;

  private SCSyncService scSyncService;

  public <AdapterType> AdapterType getAdapter(Object adaptable, Class<AdapterType> type) {
    if (type == Campaign.class) {
      if (adaptable instanceof Page) {
        return type.cast(getCampaign((Page) adaptable));
      } else if (adaptable instanceof Resource) {
        return type.cast(getCampaign(((Resource) adaptable).adaptTo(Page.class)));
      }
    } else if (type == CampaignManager.class) {
      if (adaptable instanceof ResourceResolver) {
        return type.cast(getCampaignManager((ResourceResolver) adaptable));
      } else if (adaptable instanceof Resource) {
        return type.cast(getCampaignManager(((Resource) adaptable).getResourceResolver()));
      }
    }
    return null;
  }

  private Campaign getCampaign(Page page) {
    if (page != null) {
      return new CampaignImpl(page.adaptTo(Resource.class), macHelper, resourceResolverFactory,
          scSyncService);
    } else {
      return null;
    }
  }

  private CampaignManager getCampaignManager(ResourceResolver resourceResolver) {
    return new CampaignManagerImpl(resourceResolver);
  }

  protected void bindMacHelper(MacHelper paramMacHelper) { this.macHelper = paramMacHelper; }

  protected void unbindMacHelper(MacHelper paramMacHelper) {
    if (this.macHelper == paramMacHelper) {
      this.macHelper = null;
    }
  }

  protected void bindResourceResolverFactory(ResourceResolverFactory paramResourceResolverFactory) { this.resourceResolverFactory = paramResourceResolverFactory; }

  protected void unbindResourceResolverFactory(ResourceResolverFactory paramResourceResolverFactory) {
    if (this.resourceResolverFactory == paramResourceResolverFactory) {
      this.resourceResolverFactory = null;
    }
  }

  protected void bindScSyncService(SCSyncService paramScSyncService) { this.scSyncService = paramScSyncService; }

  protected void unbindScSyncService(SCSyncService paramScSyncService) {
    if (this.scSyncService == paramScSyncService) {
      this.scSyncService = null;
    }
  }
}
