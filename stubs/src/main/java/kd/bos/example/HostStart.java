package kd.bos.example;

import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ha.adapter.CacheAdapterFactoryImpl;
import kd.bos.context.RequestContext;

/**
 * Example of the host platform's part: sets a request context on its thread, turns the HA switch on,
 * makes a region's cache with database backup per tenant through the component's factory, puts the
 * value given under the key given, reads it back and prints it. Arguments: REGION KEY VALUE.
 */
public class HostStart {
	public static void main(String[] args) {
		RequestContext.copyAndSet(new RequestContext());
		System.setProperty("ha.component.enable", "true");
		DistributeSessionlessCache cache = new CacheAdapterFactoryImpl().create(new DistributeCacheHAPolicy(true, true), args[0]);
		cache.put(args[1], args[2]);
		System.out.println(cache.get(args[1]));
	}
}
