/*
 * Contract for saving, reading and deleting a customer's data-source configuration, keyed by
 * customer id and data-source id, at a given time.
 */
package com.pelvanix.SaasListener.config.datasource.common;

import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;

public interface IDataSourceStoreAdaptor {
	public void saveDataSource(int cid, DataSourceConfiguration dsConfig, long time) throws Exception;

	public DataSourceConfiguration getDataSource(int cid, String dpId, long time) throws Exception;
	
	public void deleteDataSource(int cid, String dpId, long time) throws Exception;

}
