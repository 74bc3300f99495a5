package com.adobe.mac.core.impl;

import com.adobe.mac.core.MacHelper;
import com.adobe.mac.core.TenantManager;

import java.util.Map;

import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.tenant.Tenant;
import org.apache.sling.tenant.spi.TenantCustomizer;

/**
 * Creates a tenant's home when the tenant is set up and removes it when the tenant is removed.
 */
public class TenantCustomizerImpl implements TenantCustomizer {

	private TenantManager tenantManager;
	private MacHelper macHelper;
	
	@Override
	public Map<String, Object> setup(Tenant tenant, ResourceResolver resolver) {
		String tenantHome = macHelper.getTenantHome(tenant.getId());
		// E.g. a tenant home of "/content/mac/acme" gives the parent "/content/mac"; parent and ID
		// are passed separately.
		String parentPath = Text.getRelativeParent(tenantHome, 1);
		tenantManager.createTenantHome(parentPath, tenant.getId());
		// Returns no extra tenant properties.
		return null;
	}

	@Override
	public void remove(Tenant tenant, ResourceResolver resolver) {
		// remove the tenant home
		String tenantId = tenant.getId();
		tenantManager.removeTenantHome(tenantId);
	}
	

	protected void bindTenantManager(TenantManager tenantManager) {
		this.tenantManager = tenantManager;
	}

	/**
	 * Clears only if the same instance is unbound, so a replaced manager stays bound.
	 */
	protected void unbindTenantManager(TenantManager tenantManager) {
		if (this.tenantManager == tenantManager) {
			this.tenantManager = null;
		}
	}
	
	protected void bindMacHelper(MacHelper macHelper) {
		this.macHelper = macHelper;
	}

	protected void unbindMacHelper(MacHelper macHelper) {
		if (this.macHelper == macHelper) {
			this.macHelper = null;
		}
	}
	
}
