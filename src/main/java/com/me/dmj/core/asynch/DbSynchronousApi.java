package com.me.dmj.core.asynch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * User should also take care of releasing connection object on their own after process is complete.
 */
public abstract class DbSynchronousApi<T> {
	//Return an existing connection to run the update on it; when null, a new connection is 
	//obtained and closed after the update.
	protected Object getConnectionObj() {
		// Returning null means actuallyProcess opens its own connection and closes it afterwards.
		return null;
	}
	
	protected abstract Logger getLogger();
	
	protected abstract String getTableName();
	protected abstract SelectQuery getSelectQuery();
	
	protected abstract Long getPartitionFeedForSynch();
	
	protected abstract ThreadPoolExecutorModel getTpe();
	
	protected abstract T handleRowLevelUpdate(DataObject dbUpdateDo, Row row, Object connection, 
			Criteria originalCriteria) throws Exception;
	
	/**
	 * Selects the rows, locks them on postgres, passes the first row to the subclass, then commits
	 * to release the lock; an exception rolls back instead.
	 */
	private T actuallyProcess(Object connectionObj) throws Exception {
		T result = null;
		
		final Logger logger = getLogger();
		
		Connection connection = null;
		// This becomes false only for a caller-supplied connection, which is committed but never
		// closed here.
		boolean connectionCreated = true;
		String rowLevelLockingTableName = null;
		// Both times are set up front so the durations in finally are defined even when setup
		// throws.
		long rowLockStartTime = System.currentTimeMillis();
		long rowLockObtainedTime = System.currentTimeMillis();
		try {
			rowLevelLockingTableName = getTableName();
			
			SelectQuery selectQuery = getSelectQuery();
			String selectQueryStr = RelationalAPI.getInstance().getSelectSQL(selectQuery);

			// The row lock is taken only on postgres. Other databases run the plain select.
			if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
				selectQueryStr += " FOR UPDATE OF " + rowLevelLockingTableName;
			}
			
			
			if (connectionObj != null) {
				connectionCreated = false;
				connection = (Connection) connectionObj;
			}
			else {
				connection = RelationalAPI.getInstance().getConnection();
			}
			// With autocommit off, the row lock is held until the commit in finally, or the rollback
			// on an exception. A caller's connection is left with autocommit off.
			connection.setAutoCommit(false);
			
			rowLockStartTime = System.currentTimeMillis();
			logger.log(Level.INFO, "obtaining row level lock on {0}", rowLevelLockingTableName);
			DataObject dObj = DmjUtil.execSelectQuery(connection, selectQuery, selectQueryStr, logger);
			rowLockObtainedTime = System.currentTimeMillis();
			logger.log(Level.INFO, "got {0} in {1}", new Object[] {
					dObj, DmjUtil.formatDurationMS(rowLockObtainedTime - rowLockStartTime)});
			
			// An empty result returns null, and the commit in finally still runs.
			if (dObj.isEmpty() || !dObj.containsTable(rowLevelLockingTableName)) {
				return null;
			}
			else {
				int size = dObj.size(rowLevelLockingTableName);
				// More than one row throws unless a subclass allows it. Even then only the first
				// row is handled.
				if (size > 1 && !isMoreThanOneRowUpdateAllowed()) {
					throw new UnsupportedOperationException(
							String.format("while updating sync token, expected row count is 1, got %d", size));
				}
				
				Row row = dObj.getFirstRow(rowLevelLockingTableName);
				if (row == null) {
					return null;
				}
				else {
					Criteria criteria = selectQuery.getCriteria();
					result = handleRowLevelUpdate(dObj, row, connection, criteria);
				}
			}
		}
		catch (Exception e) {
			// Anything written before the exception is rolled back, which also releases the lock.
			if (connection != null) {
				connection.rollback();
			}
			throw e;
		}
		finally {
			try {
				try {
					if (connection != null) {
						logger.log(Level.INFO, "committing changes done on obtained row level lock on {0}", rowLevelLockingTableName);
						// This runs on every exit; after an exception the changes were already
						// rolled back, so nothing of them is committed here.
						connection.commit();	//To unlock the row
						logger.log(Level.INFO, "committed changes done on obtained row level lock on {0}", rowLevelLockingTableName);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, null, e);
				}
				
				try {
					if (connection != null && connectionCreated) {
						logger.log(Level.INFO, "closing connection changes done on obtained row level lock on {0}", rowLevelLockingTableName);
						connection.close();
						logger.log(Level.INFO, "closed connection changes done on obtained row level lock on {0}", rowLevelLockingTableName);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, null, e);
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "exception closing the connection", e);
			}
			
			try {
				long rowLockReleasedTime = System.currentTimeMillis();
				long lockObtainDuration = rowLockObtainedTime - rowLockStartTime;
				long procDuration = (rowLockReleasedTime - rowLockObtainedTime);
				long totalDuration = (rowLockReleasedTime - rowLockStartTime);
				
				DmFactoryProvider.getDmProdEnvAPI().handleRowLevelLockDuration(lockObtainDuration, procDuration, 
						totalDuration, rowLevelLockingTableName, true);
				logger.log(Level.INFO, "db synchronous update row level lock obtain duration:{0}, proc duration:{1}, totalDuration:{2}", 
						new Object[] {DmjUtil.formatDurationMS(lockObtainDuration), 
						DmjUtil.formatDurationMS(procDuration), 
						DmjUtil.formatDurationMS(totalDuration)});
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, null, e);
			}
			finally {
				// Always runs, so the duration record is closed even when reporting failed.
				DmFactoryProvider.getDmProdEnvAPI().handleRowLevelLockDuration(-1, -1, -1, null, false);
			}
		}
		return result;
	}
	
	protected boolean isMoreThanOneRowUpdateAllowed() {
		return false;
	}
	
	public T doRowLevelSynchronousUpdate() throws Exception {
		T result = null;
		
		final Object connectionObj = getConnectionObj();
		AerApi aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys
				.getInstance().aerApi);
		boolean isAsyncExecRequired = aerApi.isAsyncExecRequiredForSynch();
		// On the async path the caller's connection, if any, is used from the executor's thread.
		if (isAsyncExecRequired) {
			ThreadPoolExecutorModel tpeModel = getTpe();
			AsyncExecReq<T> aer = new AsyncExecReq<T>(tpeModel, true) {
				@Override
				public T processData() throws Exception {
					return actuallyProcess(connectionObj);
				}

				@Override
				public Boolean isSetOrg() {
					return true;
				}
			};
			
			Long partitionFeed = getPartitionFeedForSynch();
			// The partition feed comes from the subclass and can be null.
			aer.setPartitionFeed(partitionFeed);
		
			ExecutionService.executeAsynchronously(aer);
			result = aer.getResult();
		}
		else {
			result = actuallyProcess(connectionObj);
		}
		return result;
	}
}
