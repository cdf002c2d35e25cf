/*
 * Prepares Kubernetes data source configs before the generic processor handles them. On ADD, and
 * on UPDATE or VALIDATE while the kubeConfig does not yet pass the Base64 check, it reads host
 * names out of the kubeConfig YAML into extra keys. It then replaces the kubeConfig with AES
 * ciphertext whose random key is encrypted with the collector's proxy certificate. Validation
 * rejects an empty data provider id and an id already stored under the collector before running
 * the inherited checks.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasMessageSender;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.crypto.CommonCrypt;
import com.pelvanix.dataproviders.core.impl.kubernetes.K8SConnectionEntity;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceOperation;
import com.pelvanix.saasrpc.interfaces.ERROR_CODE;
import com.pelvanix.saasrpc.interfaces.SaasResult;
import com.pelvanix.saasrpc.interfaces.SaasResultList;
import com.pelvanix.storage.config.ConfigStore;

import io.kubernetes.client.util.KubeConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.bouncycastle.openssl.EncryptionException;

public class K8sConnectionConfigProcessor extends GenericDPConnectionConfigProcessor {

	/**
	 * Package-private, so only code in this package can build it; every dependency goes unchanged
	 * to the generic processor, which supplies the customerId, kvStore and logger used below.
	 */
	K8sConnectionConfigProcessor(String customerId, ConfigStore configStore, SaasMessageSender messageSender,
			DataSourceStoreAdaptor dataStoreAdaptor, NodeStorageAdaptor nodeStorageAdaptor,
			CustomerIdService customerIdService, NodeIdService nodeIdService) {
		
		super(customerId, configStore, messageSender, dataStoreAdaptor, nodeStorageAdaptor, customerIdService, nodeIdService);
	}

	@Override
	public void addAdditionalKeys(DataSourceConfiguration dsConfig, DataSourceOperation dsOp) throws Exception {
		
		// Inherited keys are added for every operation; the Kubernetes keys below are added only
		// for the listed operations, and any other operation leaves kubeConfig untouched.
		super.addAdditionalKeys(dsConfig, dsOp);
		
		// For UPDATE, add only if encryption was not done
		if((DataSourceOperation.UPDATE.equals(dsOp) && !isKubeConfigEncrypted(dsConfig)) || 
				(DataSourceOperation.ADD.equals(dsOp)) || 
				(DataSourceOperation.VALIDATE.equals(dsOp) && !isKubeConfigEncrypted(dsConfig))) {
			
			// ADD takes this path even if the value already passes the Base64 check, while UPDATE
			// and VALIDATE take it only for a plain kubeConfig, so stored ciphertext is not
			// encrypted again. Both host lookups run before encryptKubeConfig because they parse
			// the plain YAML that it overwrites.
			this.addHostNameFromKubeConfig(dsConfig);
			this.addClusterNameFromKubeConfig(dsConfig);
			this.encryptKubeConfig(dsConfig);
		}
	}
	
	private boolean isKubeConfigEncrypted(DataSourceConfiguration dsConfig) {
		// A value passing the Base64 check is treated as ciphertext from an earlier
		// encryptKubeConfig call.
		return DataSourceConfigurationHelper.isBase64(DPConnectionConfigUtils.getValue(dsConfig, "kubeConfig"));
	}
	
	private void addClusterNameFromKubeConfig(DataSourceConfiguration dsConfig) {
		// Read the data from dsConfig
		String kubeConfig = DPConnectionConfigUtils.getValue(dsConfig, "kubeConfig");
		// A missing or empty kubeConfig leaves clusterAPIServer unset instead of failing the
		// operation.
		if (NullOrEmpty.isTrue(kubeConfig)) {
			return;
		}

		// Despite the variable name, the stored value is the host part of the API server address
		// found in the kubeConfig, as CommonUtils.extractHostname derives it.
		String clusterName = CommonUtils.extractHostname(K8SConnectionEntity.getAPIServerFromKubeConfig(kubeConfig));
		DPConnectionConfigUtils.setDPValue(dsConfig, "clusterAPIServer", clusterName, true);
	}
	
	private void addHostNameFromKubeConfig(DataSourceConfiguration dsConfig) {
		// Read the data from dsConfig
		String kubeConfigStr = DPConnectionConfigUtils.getValue(dsConfig, "kubeConfig");
		if (NullOrEmpty.isTrue(kubeConfigStr)) {
			return;
		}
		
		// The string is parsed with the Kubernetes Java client's KubeConfig loader; getServer
		// gives the server of the cluster that the current context selects, and its host part is
		// stored under hostName.
		InputStream configStream = new ByteArrayInputStream(kubeConfigStr.getBytes());
        InputStreamReader reader = new InputStreamReader(configStream);
        KubeConfig kubeConfig = KubeConfig.loadKubeConfig(reader);

		DPConnectionConfigUtils.setDPValue(dsConfig, "hostName", CommonUtils.extractHostname(kubeConfig.getServer()), true);
	}
	
	/**
	 * A fresh random secret AES-encrypts kubeConfig, and the secret is itself encrypted with the
	 * collector's proxy certificate. If the secret cannot be generated or either encryption fails, an
	 * EncryptionException is thrown.
	 */
	private void encryptKubeConfig(DataSourceConfiguration dsConfig) throws Exception {
		// Read the KubeConfig data from dsConfig
		String kubeConfig = DPConnectionConfigUtils.getValue(dsConfig, "kubeConfig");
		String sharedSecretKey;
		try {
			// A failure here throws before dsConfig is changed, so no sharedSecretKey or
			// ENCRYPTED_CONFIG key is written.
			sharedSecretKey = CommonCrypt.generateSharedSecret();
		} catch (Exception e) {
			logger.error("Failed to generate cryptographically random shared secret key. "
					+ "Using random string utils to generate secret keys. " + "For customerId {} and managerId {}, error: {}",
					customerId, DPConnectionConfigUtils.getValue(dsConfig, "nsxtManager"), e);
			throw new EncryptionException("Failed to encrypt kube config.");
		}
		try {
			// Encrypt KubeConfig using AES
			String encryptedKubeConfig = DataSourceConfigurationHelper.encryptWithAes(kubeConfig, sharedSecretKey.getBytes());
			// Encrypt the shared secret with the proxy certificate and store it in dsConfig
			String collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
			String proxyCert = DPConnectionConfigUtils.getProxyCertificate(customerId, collectorId, kvStore);
			String encryptedSharedSecretKey = DataSourceConfigurationHelper.encrypt(sharedSecretKey, proxyCert);
			// These keys are written only after the AES step, the collector and certificate
			// lookups and the secret encryption have all succeeded; sharedSecretKey is set before
			// the ciphertext replaces the plain kubeConfig.
			DPConnectionConfigUtils.setDPValue(dsConfig, "sharedSecretKey", encryptedSharedSecretKey, true);
			DPConnectionConfigUtils.setDPValue(dsConfig, "kubeConfig", encryptedKubeConfig, true);
			DPConnectionConfigUtils.setDPValue(dsConfig, "ENCRYPTED_CONFIG", Boolean.TRUE.toString(), true);
		} catch (Exception e) {
			logger.error("Failed to encrypt kubeConfig. " + "For customerId {}, managerId {}", customerId, DPConnectionConfigUtils.getValue(dsConfig, "nsxtManager"), e);
			// The unencrypted kubeConfig is dropped rather than left in the config, and the caller
			// fails the operation.
			DPConnectionConfigUtils.removeValueFromConfig(dsConfig, "kubeConfig");
			throw new EncryptionException("Failed to encrypt kube config.", e);
		}
	}
	
	@Override
	public SaasResultList validate(DataSourceConfiguration dsConfig, boolean userInitiated) {
		// An empty generated id leads to INVALID_CONFIG before any collector lookup is made.
		String dpId = DPConnectionConfigUtils.generateDataProviderId(dsConfig);
		if(!dpId.isEmpty()) {
			// Fetching collector id
			String collectorId;
			
			try {
				// A failed collector lookup returns a single FAILED result carrying the exception
				// message, instead of throwing.
				collectorId = SaasUtilities.getCollectorId(dsConfig, customerId, kvStore, true);
			} catch (Exception e) {
				logger.error("Failed fetching collector id", e);
				return convertToList(new SaasResult(ERROR_CODE.FAILED.getValue(),
		        		"Failed retrieving collector Id: " + e.getMessage(), dsConfig.getDataSource(), dpId));
			}
			
			// Fetching the data provider ids already stored for this collector
	        Set<String> dpIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore(this.customerId, collectorId, this.kvStore);
	        // The duplicate check runs before the inherited validation, so an id already stored
	        // under this collector returns DUPLICATE_DATA_SOURCE and super.validate is not called.
	        if(dpIds.contains(dpId)) {
	        	logger.info("Data Source exists");
	        	return convertToList(new SaasResult(ERROR_CODE.DUPLICATE_DATA_SOURCE.getValue(), 
	        			"Kubernetes Data Source already exists", dsConfig.getDataSource(), dpId));
	        }
	            
	        return super.validate(dsConfig, userInitiated);
		} else {
			logger.info("Kube Config file is not valid");
			return convertToList(new SaasResult(ERROR_CODE.INVALID_CONFIG.getValue(), 
        			"Invalid Kube Config", dsConfig.getDataSource(), dpId));
		}
	}
}
