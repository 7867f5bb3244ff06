/*
 * Void callback through which the adapter runs one operation on a cache tier.
 */
package kd.bos.cache.ha.adapter;

/**
 * 有状态的缓存事务操作接口
 */
interface MethodCall {
	
	public void call(boolean isUpLevel);
}
