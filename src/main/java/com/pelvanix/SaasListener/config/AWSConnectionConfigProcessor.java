/*
 * Adjusts command handling for AWS-type data sources: a "getencrypteddata" command gets one extra
 * key-value entry added to its configuration before the generic processor runs it. Every other
 * command, and every lifecycle operation, goes to the parent class unchanged.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Processor for AWS and FLOWAWS data sources.
 */
public class AWSConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

  /**
   * The constructor is package-private, so the processor is built from within this package, as the
   * factory does. All seven dependencies are passed straight to the parent.
   */
  AWSConnectionConfigProcessor(String customerId,
                               ConfigStore configStore,
                               SaasMessageSender messageSender,
                               DataSourceStoreAdaptor dataStoreAdaptor,
                               NodeStorageAdaptor nodeStorageAdaptor,
                               CustomerIdService customerIdService,
                               NodeIdService nodeIdService) {
    super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
  }

  @Override
  public ExecuteCommandResult executeCommand(String command, boolean onDP, DataSourceConfiguration dsConfig, boolean userInitiated) {
    // Matching is exact and case-sensitive, and a null command would throw here before the parent
    // is reached. The entry is added to the dsConfig object passed in, so the parent sees it.
    if (command.equals("getencrypteddata")) {
      // Mark which config key holds the data to encrypt
      dsConfig.addToKeyValueList(new KeyValue("DS_KEY_IDENTIFIER", "SecretKey"));
    }
    return super.executeCommand(command, onDP, dsConfig, userInitiated);
  }
}
