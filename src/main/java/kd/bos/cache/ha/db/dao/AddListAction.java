/*
 * Appends strings to the end of a cached list stored in the database under a region key and type,
 * creating the list's header row the first time. The constructor copies its inputs. execute
 * validates them, then in a new transaction either inserts the list-type row or refreshes its
 * overtime and reads the current length. It then writes the values with sequence numbers following
 * that length. getListLength reports the resulting length, and only after execute has run.
 */
package kd.bos.cache.ha.db.dao;

import java.util.Arrays;
import java.util.Date;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class AddListAction implements IWriteAction {
	private String regionKey;
	private String type;
	private String[] values;
	/**
	 * Captured once at construction, so the header row and every value row get the same timestamp.
	 */
	private Date currTime = WriteHelper.getCurrTime();
	private long timeoutSeconds;
	/**
	 * Stays 0 if execute returns early on invalid input or throws.
	 */
	private  int listLength = 0;

	public AddListAction(String regionKey, String type, String[] values, int cacheInSeconds) {
		this.regionKey = regionKey;
		this.type = type;
		if (values == null) {
			this.values = new String[] {};
		} else {
			// The copy keeps later changes to the caller's array from affecting what gets written.
			this.values = Arrays.copyOf(values, values.length);
		}
		this.timeoutSeconds = cacheInSeconds;
	}

	private boolean validate() {
		// An empty type or an empty value array makes execute do nothing; a null array was already
		// turned into an empty one by the constructor.
		return regionKey != null && type != null && !"".equals(type) && values != null && values.length != 0;
	}

	@Override
	public String getLockKey() {
		return WriteHelper.getLockKey(regionKey, type);
	}

	@Override
	public void execute() {
		if (!validate()) {
			return;
		}
		DbCacheReader dbCacheReader = new DbCacheReader();
		Long id = dbCacheReader.loadId(regionKey, type);
		int startSeq = 0;
		// requiresNew runs the inserts in their own transaction. Any exception marks it for
		// rollback and is rethrown, so no partial list is left behind.
		try (TXHandle txHandle = TX.requiresNew(AddListAction.class.getSimpleName())) {
			try {
				if (id == null) {
					id = WriteHelper.insertListType(regionKey, type, currTime, timeoutSeconds);
				} else {
					WriteHelper.updateListOvertime(id, currTime, timeoutSeconds);
					startSeq = dbCacheReader.loadListLength(regionKey, type);
				}
				// Sequence numbers are 1-based. For example, with 3 stored values and 2 new ones,
				// the new rows get indices 4 and 5, and listLength becomes 5.
				int startIndex = startSeq + 1;
				WriteHelper.insertListValues(id, startIndex, values, currTime, timeoutSeconds);
			} catch (Exception e) {
				txHandle.markRollback();
				throw e;
			}
		}
		listLength = startSeq + values.length;
	}
	
	public int getListLength(){
		return listLength;
	}
}
