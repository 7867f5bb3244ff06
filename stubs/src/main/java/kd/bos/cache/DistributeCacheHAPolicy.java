package kd.bos.cache;

/**
 * Stand-in for the host platform's high-availability policy of a cache region.
 */
public class DistributeCacheHAPolicy {
	private final boolean dbBackup;
	private final boolean tenantable;

	public DistributeCacheHAPolicy(boolean dbBackup, boolean tenantable) {
		this.dbBackup = dbBackup;
		this.tenantable = tenantable;
	}

	public boolean isDbBackup() {
		return dbBackup;
	}

	public boolean isTenantable() {
		return tenantable;
	}
}
