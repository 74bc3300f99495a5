/*
 * Lets Sling adaptTo calls turn pages, resources and resource resolvers into campaign objects.
 * getAdapter chooses by the requested type first and then by the kind of adaptable; a resource is
 * first converted to a Page or to its resolver. A Campaign is made only from a page whose content
 * resource has the campaign page type, and it receives the helper, resolver factory, sync service
 * and team manager factory held by this component. Every other combination yields null.
 */
package com.adobe.mac.core.impl;

import com.adobe.mac.core.api.Campaign;
import com.adobe.mac.core.api.CampaignManager;
import com.adobe.mac.core.api.MacHelper;
import com.adobe.mac.core.api.team.TeamManagerFactory;
import com.adobe.scc.api.SCSyncService;
import com.day.cq.wcm.api.Page;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Factory supporting adaptations involving Campaign classes / interfaces
 */
@Component(metatype = false)
@Service
@Property(name = "service.description", value = "Campaign Adapter Factory")
public class CampaignAdapterFactory implements AdapterFactory {

    /** List of adapter classes implemented by this factory */
    @Property(name = "adapters")
    public static final String[] ADAPTER_CLASSES = new String[] { Campaign.class.getName(), CampaignManager.class.getName() };

    /** List of adaptables supported by this factory */
    @Property(name = "adaptables")
    public static final String[] ADAPTABLE_CLASSES = new String[] { Page.class.getName(), Resource.class.getName(), ResourceResolver.class.getName() };

    /** a handle on the mac helper OSGi service */
    @Reference
    private MacHelper macHelper = null;

    /** a handle on the resource resolver factory OSGi service */
    @Reference
    private ResourceResolverFactory resourceResolverFactory = null;


    /** a handle on the team manager factory OSGi service */
    @Reference
    private TeamManagerFactory teamManagerFactory = null;

    /** A handle on the SCSyncService service OSGi service */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private SCSyncService scSyncService = null;

    /**
     * {@inheritDoc}
     *
     * @see org.apache.sling.api.adapter.AdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <AdapterType> AdapterType getAdapter(final Object adaptable, final Class<AdapterType> type) {
        // Types are compared by identity, so asking for any other class, even a related one, falls
        // through to null.
        if (type == Campaign.class) {
            if (adaptable instanceof Page) {
                return (AdapterType) getCampaign((Page) adaptable);
            } else if (adaptable instanceof Resource) {
                // A Resource is first adapted to Page; if that fails, getCampaign receives null
                // and returns null.
                return (AdapterType) getCampaign(((Resource) adaptable).adaptTo(Page.class));
            }
        } else if (type == CampaignManager.class) {
            if (adaptable instanceof ResourceResolver) {
                return (AdapterType) getCampaignManager((ResourceResolver) adaptable);
            } else if (adaptable instanceof Resource) {
                // A Resource is served through its own resource resolver.
                return (AdapterType) getCampaignManager(((Resource) adaptable).getResourceResolver());
            }
        }

        // Reached for unlisted pairs, e.g. a Campaign requested from a ResourceResolver.
        return null;
    }

    /**
     * Adapt campaign pages into Campaigns.
     *
     * @param page
     *            the page to adapt into a Campaign
     * @return a campaign (or null)
     */
    private Campaign getCampaign(final Page page) {
        Campaign ret = null;

        if (page != null) {
            Resource content = page.getContentResource();
            // Exact string match on the resource type, so a page whose content uses any other
            // type, even a derived one, is not adapted.
            if (content != null && "mac/components/campaignpage".equals(content.getResourceType())) {
                // The services are passed with the values these fields hold at this call.
                ret = new CampaignImpl(page.adaptTo(Resource.class), macHelper, resourceResolverFactory, scSyncService, teamManagerFactory);
            }
        }

        return ret;
    }

    /**
     * Adapt resource resolvers into {@link CampaignManager} object.
     *
     * @param resourceResolver
     *            the resource resolver to adapt
     * @return a {@link CampaignManager} object
     */
    private CampaignManager getCampaignManager(final ResourceResolver resourceResolver) {
        // A new manager is built for each call, holding only the given resolver.
        return new CampaignManagerImpl(resourceResolver);
    }

    protected void bindMacHelper(final MacHelper macHelper) {
        this.macHelper = macHelper;
    }

    /**
     * Each unbind clears its field only when the departing service is the one currently held, so a
     * late unbind of an older instance keeps a newer binding.
     */
    protected void unbindMacHelper(final MacHelper helper) {
        if (this.macHelper == helper) {
            this.macHelper = null;
        }
    }

    protected void bindResourceResolverFactory(final ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(final ResourceResolverFactory factory) {
        if (this.resourceResolverFactory == factory) {
            this.resourceResolverFactory = null;
        }
    }

    protected void bindTeamManagerFactory(final TeamManagerFactory teamManagerFactory) {
        this.teamManagerFactory = teamManagerFactory;
    }

    protected void unbindTeamManagerFactory(final TeamManagerFactory factory) {
        if (this.teamManagerFactory == factory) {
            this.teamManagerFactory = null;
        }
    }

    protected void bindScSyncService(final SCSyncService scSyncService) {
        this.scSyncService = scSyncService;
    }

    protected void unbindScSyncService(final SCSyncService service) {
        if (this.scSyncService == service) {
            this.scSyncService = null;
        }
    }
}
