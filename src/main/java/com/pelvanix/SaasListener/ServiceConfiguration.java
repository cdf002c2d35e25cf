/*
 * Holds the service's settings, which Dropwizard reads from its YAML file through Jackson into
 * these fields and setters. The shadow Kafka accessors have no fields of their own: they read and
 * write the embedded CloningConfig, so those keys end up in the same object that getCloningConfig
 * returns. Cloning later sets that object's enable flags, so everything the service knows about
 * shadow Kafka sits in one place. The other accessors simply store and return plain values.
 */
package com.pelvanix.SaasListener;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvanix.grid.uploadHandler.CloningConfig;

import io.dropwizard.Configuration;

public class ServiceConfiguration extends Configuration {

    /**
     * Marked for Jackson directly; the other private fields are reached through their public
     * setters.
     */
    @JsonProperty
    private String executorsSpecPath;

    private String configStoreType;
    
    private String licensingServerBaseUrl;
    
    private String licensingServerUsername;
    
    private String licensingServerPassword;
    
    private String dpVersionsPath;

    private String saasConnectionString;

    /**
     * Created eagerly and final, so the shadow Kafka setters always have an object to write into
     * while the configuration is read, whatever order the keys arrive in.
     */
    private final CloningConfig cloningConfig = new CloningConfig();

    private String shadowConnectionString;
    /**
     * A primitive, so it stays 0 if the key is absent from the configuration.
     */
    private int shadowPoolSize;
    
    private String savedLogsLocation;

    /**
     * Each of the shadow Kafka accessors below passes through to the matching CloningConfig
     * property instead of keeping a copy here.
     */
    public String getShadowKafkaConsumerTopic() {
        return cloningConfig.getKafkaConsumerTopic();
    }

    public void setShadowKafkaConsumerTopic(String shadowKafkaConsumerTopic) {
        cloningConfig.setKafkaConsumerTopic(shadowKafkaConsumerTopic);
    }

    public String getShadowKafkaProducerZookeeperConnect() {
        return cloningConfig.getProducerZookeeperConnect();
    }

    public void setShadowKafkaProducerZookeeperConnect(String shadowKafkaProducerZookeeperConnect) {
        cloningConfig.setProducerZookeeperConnect(shadowKafkaProducerZookeeperConnect);
    }

    public String getShadowKafkaProducerBrokerList() {
        return cloningConfig.getKafkaProducerBrokerList();
    }

    public void setShadowKafkaProducerBrokerList(String shadowKafkaProducerBrokerList) {
        cloningConfig.setKafkaProducerBrokerList(shadowKafkaProducerBrokerList);
    }

    public String getShadowKafkaConsumerZookeeperConnect() {
        return cloningConfig.getConsumerZookeeperConnect();
    }

    public void setShadowKafkaConsumerZookeeperConnect(String shadowKafkaConsumerZookeeperConnect) {
        cloningConfig.setConsumerZookeeperConnect(shadowKafkaConsumerZookeeperConnect);
    }

    public String getShadowKafkaConsumerBrokerList() {
        return cloningConfig.getKafkaConsumerBrokerList();
    }

    public void setShadowKafkaConsumerBrokerList(String shadowKafkaConsumerBrokerList) {
        cloningConfig.setKafkaConsumerBrokerList(shadowKafkaConsumerBrokerList);
    }

    public void setConfigStoreType(final String configStoreType) { this.configStoreType = configStoreType; }

    public String getConfigStoreType() {
        return configStoreType;
    }

    public String getShadowConnectionString() {
        return shadowConnectionString;
    }

    public void setShadowConnectionString(String shadowConnectionString) {
        this.shadowConnectionString = shadowConnectionString;
    }

    public int getShadowPoolSize() {
        return shadowPoolSize;
    }

    public void setShadowPoolSize(int shadowPoolSize) {
        this.shadowPoolSize = shadowPoolSize;
    }

    public String getSavedLogsLocation() {
        return savedLogsLocation;
    }

    public void setSavedLogsLocation(String savedLogsLocation) {
        this.savedLogsLocation = savedLogsLocation;
    }

    public String getExecutorsSpecPath() {
        return executorsSpecPath;
    }

    public void setExecutorsSpecPath(String executorsSpecPath) {
        this.executorsSpecPath = executorsSpecPath;
    }

    public String getLicensingServerBaseUrl() {
		return licensingServerBaseUrl;
	}
	
	public void setLicensingServerBaseUrl(String licensingServerBaseUrl) {
		this.licensingServerBaseUrl = licensingServerBaseUrl;
	}

	public String getLicensingServerUsername() {
		return licensingServerUsername;
	}

	public void setLicensingServerUsername(String licensingServerUsername) {
		this.licensingServerUsername = licensingServerUsername;
	}

	public String getLicensingServerPassword() {
		return licensingServerPassword;
	}

	public void setLicensingServerPassword(String licensingServerPassword) {
		this.licensingServerPassword = licensingServerPassword;
	}

	public String getDpVersionsPath() {
		return dpVersionsPath;
	}

	public void setDpVersionsPath(String dpVersionsPath) {
		this.dpVersionsPath = dpVersionsPath;
	}

	/**
	 * Returns the instance held in the field, so changes a caller makes to it are seen by the
	 * shadow getters and by every other holder.
	 */
	public CloningConfig getCloningConfig() {
        return cloningConfig;
    }

    public String getSaasConnectionString() {
        return saasConnectionString;
    }

    public void setSaasConnectionString(String saasConnectionString) {
        this.saasConnectionString = saasConnectionString;
    }
}
