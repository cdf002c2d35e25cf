/*
 * Rejects every lifecycle operation sent straight to a child data provider. Validate,
 * validateConnectivity, add, update, start, stop and delete all route to one helper. It logs the
 * attempt and returns a FAILED result naming the data source and a generated provider id. None of
 * them touches the config store or the grid, and executeCommand is not overridden, so it still
 * goes to the parent.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Processor for generic Child DP. Operations called directly on these
 * DPs are rejected with an error.
 */
public class ChildDPConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

  /**
   * This value is fixed at construction and reported in every rejection, instead of the data
   * source carried by the incoming dsConfig.
   */
  private final SupportedDataSourceEnum dataSource;

  /**
   * Unlike the other processors, this one is public and takes the data source as an explicit
   * argument. The factory's switch has no case that builds it.
   */
  public ChildDPConnectionConfigProcessor(String customerId,
                                          ConfigStore configStore,
                                          SaasMessageSender messageSender,
                                          SupportedDataSourceEnum dataSource,
                                          DataSourceStoreAdaptor dataStoreAdaptor,
                                          NodeStorageAdaptor nodeStorageAdaptor,
                                          CustomerIdService customerIdService,
                                          NodeIdService nodeIdService) {
    super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
    this.dataSource = dataSource;
  }

  @Override
  public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.VALIDATE, userInitiated);
  }

  @Override
  public SaasResultList validateConnectivity(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.VALIDATE_CONNECTIVITY, userInitiated);
  }

  @Override
  public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.ADD, userInitiated);
  }

  @Override
  public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.UPDATE, userInitiated);
  }

  @Override
  public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.START, userInitiated);
  }

  @Override
  public SaasResultList stop(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.STOP, userInitiated);
  }

  @Override
  public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return handleOperation(dsConfig, DataSourceOperation.DELETE, userInitiated);
  }

  /**
   * userInitiated only goes into the log, so the result is the same whether or not a user started
   * the call. The provider id is still generated from dsConfig so that the failure names the
   * provider the call was aimed at.
   */
  private SaasResultList handleOperation(
      DataSourceConfiguration dsConfig,
      DataSourceOperation dsOperation,
      boolean userInitiated) {
    String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
    logger.info("Calling {} directly is not allowed for customerId: {}, dpId: {}, " +
            "dataSource: {}, userInitiated: {}", dsOperation, customerId, dpId, dataSource, userInitiated);
    // One SaasResult carrying ERROR_CODE.FAILED's value and the message "Direct call not allowed"
    // is wrapped through the parent's convertToList.
    return convertToList(
        new SaasResult(
            ERROR_CODE.FAILED.getValue(),
            "Direct call not allowed",
            dataSource,
            dpId));
  }

}
