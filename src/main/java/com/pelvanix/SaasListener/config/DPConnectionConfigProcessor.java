/*
 * Declares the operations each data-provider connection processor answers: a named command plus
 * seven lifecycle operations. Each takes the data source configuration and a flag saying whether a
 * user started the call. The factory hands these out by data source type. The lifecycle methods
 * return a SaasResultList, so one call can report on more than one configuration.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.ExecuteCommandResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;

/**
 * Interface for processing connection configuration for
 * data providers
 */
public interface DPConnectionConfigProcessor {
  ExecuteCommandResult executeCommand(String command,
                                      boolean onDP,
                                      DataSourceConfiguration dsConfig,
                                      boolean userInitiated);

  SaasResultList validate(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList validateConnectivity(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList add(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList update(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList start(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList stop(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);

  SaasResultList delete(
      DataSourceConfiguration dsConfig,
      boolean userInitiated);
}
