/*
 * Runs each lifecycle operation for a Cisco UCS manager, then repeats it on a derived fabric
 * interconnect configuration. Every public operation goes through one dispatcher, which first
 * calls the parent's implementation for the original config. If that succeeded and the config is
 * CISCOUCS, it builds a CISCOUCSFI copy with the manager's URL, user and password moved to the
 * interconnect keys. It then runs the same operation on that copy, again through the parent. The
 * caller gets one result per config attempted, and executeCommand is inherited unchanged.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

public class CiscoUCSConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

  public CiscoUCSConnectionConfigProcessor(String customerId,
                                           ConfigStore configStore,
                                           SaasMessageSender messageSender,
                                           DataSourceStoreAdaptor dataStoreAdaptor,
                                           NodeStorageAdaptor nodeStorageAdaptor,
                                           CustomerIdService customerIdService,
                                           NodeIdService nodeIdService) {
    super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
  }

  /**
   * Returns one or two results, with the manager's result first and then the interconnect's. For
   * example, a successful ADD on a CISCOUCS config yields [manager SUCCEEDED, interconnect
   * result]. If the manager step fails, only that failure is returned and the interconnect config
   * is never used.
   */
  private SaasResultList performOperation(DataSourceConfiguration dsConfig, boolean userInitiated, DataSourceOperation operation) {
    SaasResultList resultList = new SaasResultList();
    String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
    SaasResult saasResult = null;
    switch (operation) {
      case ADD:
        // Only the first entry of the parent's result list is kept, and an empty list from the
        // parent would throw IndexOutOfBoundsException here.
        saasResult = super.add(dsConfig, userInitiated).getResultList().get(0);
        break;
      case UPDATE:
        saasResult = super.update(dsConfig, userInitiated).getResultList().get(0);
        break;
      case DELETE:
        saasResult = super.delete(dsConfig, userInitiated).getResultList().get(0);
        break;
      case START:
        saasResult = super.start(dsConfig, userInitiated).getResultList().get(0);
        break;
      case STOP:
        saasResult = super.stop(dsConfig, userInitiated).getResultList().get(0);
        break;
      case VALIDATE:
        saasResult = super.validate(dsConfig, userInitiated).getResultList().get(0);
        break;
      case VALIDATE_CONNECTIVITY:
        saasResult = super.validateConnectivity(dsConfig, userInitiated).getResultList().get(0);
        break;
      default:
        break;
    }
    // Null here means the switch had no case for the operation, or the parent's first result was
    // null. The caller then gets a single FAILED entry naming the operation.
    if (saasResult == null) {
      logger.error("Unsupported operation {} conifg:{}",
          operation.name(), DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
      resultList.addToResultList(
          new SaasResult(
              ERROR_CODE.FAILED.getValue(),
              "Unsupported operation:" + operation.name(),
              dsConfig.getDataSource(),
              dpId));
      return resultList;
    }
    resultList.addToResultList(saasResult);
    // apply the same operation to the derived fabric interconnect (ssh) config
    DataSourceConfiguration sshConfig = createUcsSshConfig(dsConfig);
    // The second step needs both a SUCCEEDED manager result and CISCOUCS input. For a CISCOUCSFI
    // config, which the factory also routes here, createUcsSshConfig returns null and no second
    // result is added.
    if (saasResult.getErrorCode() == ERROR_CODE.SUCCEEDED.getValue()
        && sshConfig != null) {

      // handleChildOperation calls the parent's methods directly, so the derived config is not fed
      // back through performOperation.
      saasResult = handleChildOperation(userInitiated, operation, sshConfig);

      // The failure entry for the derived step reuses the manager's dpId, not one generated from
      // sshConfig.
      if (saasResult == null) {
        logger.error("Unsupported operation {} config:{}", operation.name(),
            DataSourceConfigurationHelper.sanitizeForLog(sshConfig));
        resultList.addToResultList(
            new SaasResult(
                ERROR_CODE.FAILED.getValue(),
                "Unsupported operation:" + operation.name(),
                sshConfig.getDataSource(),
                dpId));
        return resultList;
      }
      resultList.addToResultList(saasResult);
    } else {
      logger.error("Failed modifying UCS Manager, will not be moving forward");
    }

    return resultList;
  }

  /**
   * This single-step dispatcher is meant for an already derived config. It returns null for any
   * operation it has no case for and leaves that null to the caller.
   */
  public SaasResult handleChildOperation(boolean userInitiated,
                                         DataSourceOperation operation,
                                         DataSourceConfiguration sshConfig) {
    SaasResult saasResult = null;
    switch (operation) {
      case ADD:
        saasResult = super.add(sshConfig, userInitiated).getResultList().get(0);
        break;
      case UPDATE:
        saasResult = super.update(sshConfig, userInitiated).getResultList().get(0);
        break;
      case DELETE:
        saasResult = super.delete(sshConfig, userInitiated).getResultList().get(0);
        break;
      case START:
        saasResult = super.start(sshConfig, userInitiated).getResultList().get(0);
        break;
      case STOP:
        saasResult = super.stop(sshConfig, userInitiated).getResultList().get(0);
        break;
      case VALIDATE:
        saasResult = super.validate(sshConfig, userInitiated).getResultList().get(0);
        break;
      case VALIDATE_CONNECTIVITY:
        saasResult = super.validateConnectivity(sshConfig, userInitiated).getResultList().get(0);
        break;
      default:
        break;
    }
    return saasResult;
  }

  /**
   * Builds the interconnect configuration from a manager configuration. It returns null for any
   * data source other than CISCOUCS, which is how performOperation decides there is no second
   * step.
   */
  public static DataSourceConfiguration createUcsSshConfig(DataSourceConfiguration dsConfig) {
    if (dsConfig.getDataSource() != SupportedDataSourceEnum.CISCOUCS) {
      return null;
    }

    // The changes below go through sshConfig. Its dpId entry is removed so the manager's provider
    // id does not carry over to the interconnect config.
    DataSourceConfiguration sshConfig = new DataSourceConfiguration(dsConfig);
    sshConfig.setDataSource(SupportedDataSourceEnum.CISCOUCSFI);
    DPConnectionConfigUtils.removeValueFromConfig(sshConfig, "dpId");

    // copy the UCS manager connection values to the fabric interconnect keys
    String url = DPConnectionConfigUtils.getValue(sshConfig, "UCS_URL");
    // Each value is copied only when non-empty. A missing UCS_USER, for example, leaves UCSFI_USER
    // as the copy already had it rather than blanking it.
    if (NullOrEmpty.isFalse(url)) {
      DPConnectionConfigUtils.setDPValue(sshConfig, "UCSFI_HOST", url, true);
    }
    String user = DPConnectionConfigUtils.getValue(sshConfig, "UCS_USER");
    if (NullOrEmpty.isFalse(user)) {
      DPConnectionConfigUtils.setDPValue(sshConfig, "UCSFI_USER", user, true);
    }
    String pwd = DPConnectionConfigUtils.getValue(sshConfig, "UCS_PWD");
    if (NullOrEmpty.isFalse(pwd)) {
      DPConnectionConfigUtils.setDPValue(sshConfig, "UCSFI_PWD", pwd, true);
    }

    return sshConfig;
  }

  /**
   * All seven overrides route through performOperation, so no lifecycle operation for these data
   * sources skips the optional interconnect step.
   */
  @Override
  public SaasResultList add(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.ADD);
  }

  @Override
  public SaasResultList update(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.UPDATE);
  }

  @Override
  public SaasResultList start(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.START);
  }

  @Override
  public SaasResultList stop(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.STOP);
  }

  @Override
  public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.VALIDATE);
  }

  @Override
  public SaasResultList validateConnectivity(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.VALIDATE_CONNECTIVITY);
  }

  @Override
  public SaasResultList delete(DataSourceConfiguration dsConfig, boolean userInitiated) {
    return performOperation(dsConfig, userInitiated, DataSourceOperation.DELETE);
  }
}
