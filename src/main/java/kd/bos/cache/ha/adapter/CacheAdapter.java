/*
 * Extends the distributed sessionless cache contract with settings for chaining adapters: a
 * priority adapter that is tried first, a throw-on-failure flag and a region key.
 */
package kd.bos.cache.ha.adapter;

import kd.bos.cache.DistributeSessionlessCache;

public interface CacheAdapter extends DistributeSessionlessCache {

	public void setPriorityAdapter(CacheAdapter priorityAdapter);
	
	public CacheAdapter getPriorityAdapter();

	public void setThrowException(boolean throwException);

	public boolean isThrowException();
	
	public void setRegionKey(String regionKey);
	
	public String getRegionKey();
	
}
