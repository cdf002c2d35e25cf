/*
 * Chooses the connection processor for a data source type. A single static method switches on the
 * enum and groups types that share handling; for example, ten switch models all go to the L3
 * switch processor. Each call constructs a new processor with the same seven dependencies, and
 * types with no case fall back to the generic processor. Nothing is cached.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class DPConnectionConfigProcessorFactory {

  /**
   * Gets the appropriate processor for customer msg/config file based on the type of
   * the data source to handle data collector specific config.
   */
  public static DPConnectionConfigProcessor getProcessor(
      SupportedDataSourceEnum dataSource,
      String customerId,
      ConfigStore configStore,
      SaasMessageSender messageSender,
      DataSourceStoreAdaptor dataStoreAdaptor,
      NodeStorageAdaptor nodeStorageAdaptor,
      CustomerIdService customerIdService,
      NodeIdService nodeIdService) {
    // A null dataSource makes this switch throw NullPointerException instead of reaching the
    // generic fallback.
    switch (dataSource) {
      case NSX:
        return new NSXConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case NSXCONTROLLER:
        return new NSXControllerConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case VCENTER:
        return new VcenterConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      // The UCS manager and fabric interconnect types share the UCS processor. Only CISCOUCS input
      // gets the extra interconnect step, since the derived config is built only from that type.
      case CISCOUCS:
      case CISCOUCSFI:
        return new CiscoUCSConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case FLOWVDS:
        return new VDSFlowConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case FLOWPHYSICAL:
        return new FlowPhysicalConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case LOGINSIGHT:
        return new LogInsightConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case NSXT:
        return new NSXTConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case POLICYMANAGER:
        return new PolicyManagerConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      // CHECKPOINT gets a processor that also sends a model-delete message to the grid when a
      // manager is deleted.
      case CHECKPOINT:
        return new CheckPointDPConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      // AWS and FLOWAWS share one processor, which tags getencrypteddata commands before handing
      // them to the generic logic.
      case AWS:
      case FLOWAWS:
        return new AWSConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      // All ten switch types fall through to this one case and share the L3 switch processor.
      case CISCON5K:
      case CISCOCATALYST4500:
      case CISCON7K:
      case CISCOCATALYST6500:
      case CISCON1K:
      case CISCOCATALYST3750:
      case CISCON9K:
      case ARISTASWITCH:
      case BROCADESWITCH:
      case CISCON3K:
        return new L3SwitchConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case GENERICSWITCH:
        return new GenericSwitchConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case SERVICENOW:
        return new ServiceNowConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case KUBERNETES:
      case OPENSHIFT:
        return new K8sConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      case PKS:
        return new PKSConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
      // Any value without a case breaks out here and gets the generic processor below instead of
      // an error.
      default:
        break;
    }

    // The fallback is the base class that the AWS, Check Point, child and UCS processors extend,
    // so an unlisted data source gets its default behaviour for every operation.
    return new GenericDPConnectionConfigProcessor(customerId, configStore, messageSender, dataStoreAdaptor,nodeStorageAdaptor, customerIdService, nodeIdService);
  }
}
