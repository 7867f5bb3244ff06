package kd.bos.cache.ha.adapter;

/**
 * 有状态的缓存事务操作接口带返回值
 * @param <R>
 */
interface MethodCallBack<R> {
	
	/**
	 * As MethodCall, but the call's result is returned.
	 */
	public R call(boolean isUpLevel);
}
