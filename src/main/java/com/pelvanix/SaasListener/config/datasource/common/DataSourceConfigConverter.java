/*
 * Base for converters between data source entities and DataSourceConfiguration key/value lists.
 * Subclasses implement the two abstract directions and call fillDataSourceConfiguration or
 * fillBaseDataSource for the shared fields. Those fields are proxy node, name, notes, id, manager,
 * state, timestamp, certificate settings and model key. They also include URL and credentials
 * under the subclass's ConnectionKeys. The injected services translate a proxy node reference to a
 * collector IID and back. While parsing, user and password values are staged in a map and applied
 * only after the loop, through populateCredentials.
 */
package com.pelvanix.SaasListener.config.datasource.common;

import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.collector.config.protobufs.DPState;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.AWSCredentialsBaseDataSource;
import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.core.AWSCredentials;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.PasswordCredentials;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataSourceConfigConverter {
    
    protected ConfigStore configStore;
    protected CustomerIdService customerIdService;
    protected NodeIdService nodeIdService;
    protected static Logger logger = LoggerFactory.getLogger(DataSourceConfigConverter.class);
    
    public DataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService,
            NodeIdService nodeIdService) {
        this.configStore = configStore;
        this.customerIdService = customerIdService;
        this.nodeIdService = nodeIdService;
    }
    
    public abstract DataSourceConfiguration fromDataSourceEntity(int customerId, BaseDataSource baseDataSource);
    
    public abstract BaseDataSource toDataSourceEntity(int customerId, DataSourceConfiguration config);
    
    public void fillDataSourceConfiguration(DataSourceConfiguration dsConfig, ConnectionKeys connKeys,
            BaseDataSource dataSource) {
        List<KeyValue> kvList = dsConfig.getKeyValueList();
        // An existing list is extended in place, so entries a subclass added first stay ahead of
        // the shared ones. A null or empty list is replaced.
        if (NullOrEmpty.isTrue(kvList))
            kvList = new ArrayList<>();

        // <_collectorId, Reference>
        Reference proxyNode = dataSource.getProxyNode();
        if (null != proxyNode) {
            // The proxy node is written as its IID. fillBaseDataSource maps the IID back to a
            // GUID-based reference.
            String IID = nodeIdService.getIID(proxyNode);
            kvList.add(new KeyValue("_collectorId", IID));
        }

        // Optional fields are written only when NullOrEmpty.isFalse accepts them, so absent values
        // produce no entry rather than an empty one.
        if (NullOrEmpty.isFalse(dataSource.getName(), false))
            kvList.add(new KeyValue("nickName", dataSource.getName()));

        if (NullOrEmpty.isFalse(dataSource.getDescription(), false))
            kvList.add(new KeyValue("notes", dataSource.getDescription()));

        if (NullOrEmpty.isFalse(dataSource.getObjectGuid(), false))
            kvList.add(new KeyValue("dpId", dataSource.getObjectGuid()));

        if (null != dataSource.getManager() && null != dataSource.getManager().getModelKey()) {
            kvList.add(new KeyValue("dpMgrRef",
                    dataSource.getManager().getModelKey().getKey()));
        }
        // dpState is always written: ACTIVE when enabled, otherwise INACTIVE.
        String dpState = DPState.ACTIVE.name();
        if (!dataSource.getEnabled()) {
            dpState = DPState.INACTIVE.name();
        }
        kvList.add(new KeyValue("dpState", dpState));

        // Written as a decimal string that the parser reads back with Long.valueOf.
        kvList.add(new KeyValue("lastModifiedTimestamp",
                String.valueOf(dataSource.getLastModifiedTimestamp())));

        if (NullOrEmpty.isFalse(dataSource.getCertificate(), false)) {
            kvList.add(new KeyValue("certificate", dataSource.getCertificate()));
        }

        if (NullOrEmpty.isFalse(dataSource.getThumbPrint(), false)) {
            kvList.add(new KeyValue("thumb.print", dataSource.getThumbPrint()));
        }
        kvList.add(new KeyValue("skip.certificate.validation",
                String.valueOf(dataSource.isSkipCertificateValidation())));
        // getModelKey() must be non-null here. On parsing, "modelKey" has no case of its own and
        // falls through to the default branch.
        kvList.add(new KeyValue("modelKey", dataSource.getModelKey().getKey()));
        // <_hostKey, _userKey, _pwd>

        if (null != connKeys) {

            // Any data source that is not an AWSCredentialsBaseDataSource is cast to
            // PasswordCredentialsBaseDataSource, so it must be one of the two.
            Object credentials = dataSource instanceof AWSCredentialsBaseDataSource
                    ? ((AWSCredentialsBaseDataSource) dataSource).getCredentials()
                    : ((PasswordCredentialsBaseDataSource) dataSource).getCredentials();
            // Without credentials, no host, user or password entry is written, not even the URL.
            if (null != credentials) {
                String userKey = null;
                String pwdKey = null;
                // Credentials of any other type leave userKey and pwdKey null, and the entries are
                // still added with null values.
                if (credentials instanceof PasswordCredentials) {
                    PasswordCredentials passwordCredentials = (PasswordCredentials) credentials;
                    userKey = passwordCredentials.getUserName();
                    pwdKey = passwordCredentials.getPassword();
                } else if (credentials instanceof AWSCredentials) {
                    AWSCredentials awsCredentials = (AWSCredentials) credentials;
                    userKey = awsCredentials.getAccessKey();
                    pwdKey = awsCredentials.getSecretKey();

                }
                // With the ServiceNow keys, this yields HOST=url, USER=userName and PWD=password.
                kvList.add(new KeyValue(connKeys.hostKey, dataSource.getUrl()));
                kvList.add(new KeyValue(connKeys.userKey, userKey));
                kvList.add(new KeyValue(connKeys.pwdKey, pwdKey));
            }
        }
        // set list-kvp
        dsConfig.setKeyValueList(kvList);
    }

    public void fillBaseDataSource(int cid, DataSourceConfiguration config, ConnectionKeys connKeys, 
    		BaseDataSource dataSource) {
        
        // A generated id is set first as a default. A later "dpId" entry replaces it.
        dataSource.setObjectGuid(DPConnectionConfigUtils.generateDataProviderId(config));

        Map<String, String> connKeyVal = new HashMap<>();

        // Entries are applied in list order, so a repeated key ends with its last value.
        for (KeyValue keyValue : config.getKeyValueList()) {
            String key = keyValue.getKey();
            switch (key) {
            case "_collectorId": {
                // We need the owner CID to map collector IID to collector GUID.
                int nodeOwner = customerIdService.getCustomerIdForNode(cid, keyValue.getValue(), true);
                // The GUID is looked up under the owning customer, not under the caller's cid.
                String guid = nodeIdService.getGUIDFromIID(nodeOwner, keyValue.getValue());
                Reference ref = ModelUtils.createRef(nodeOwner, guid, ObjectType.PROXY_NODE, configStore);
                dataSource.setProxyNode(ref);
                break;
            }
            case "nickName": {
                dataSource.setName(keyValue.getValue());
                break;
            }
            case "notes": {
                dataSource.setDescription(keyValue.getValue());
                break;
            }

            case "dpId": {
                String dpId = keyValue.value;
                // An empty or null dpId falls back to a generated id instead of clearing the GUID.
                if (NullOrEmpty.isTrue(dpId))
                    dpId = DPConnectionConfigUtils.generateDataProviderId(config);
                dataSource.setObjectGuid(dpId);
                break;
            }
            case "certificate": {
                if (NullOrEmpty.isFalse(keyValue.getValue())) {
                    dataSource.setCertificate(keyValue.getValue());
                }
                break;
            }
            case "thumb.print": {
                if (NullOrEmpty.isFalse(keyValue.getValue())) {
                    dataSource.setThumbPrint(keyValue.getValue());
                }
                break;
            }
            case "skip.certificate.validation": {
                if (NullOrEmpty.isFalse(keyValue.getValue())) {
                    dataSource.setSkipCertificateValidation(Boolean.parseBoolean(keyValue.getValue()));
                }
                break;
            }
            case "dpState": {
                // valueOf throws for a name that is not a DPState constant. Every constant other
                // than ACTIVE disables the data source.
                if (DPState.valueOf(keyValue.getValue()) == DPState.ACTIVE) {
                    dataSource.setEnabled(true);
                } else {
                    dataSource.setEnabled(false);
                }
                break;
            }
            case "lastModifiedTimestamp": {
                // A missing or empty value defaults to the current clock time. A non-numeric value
                // throws NumberFormatException.
                long lastModifiedTimestamp = Clock.instance().getCurrentTimeMillis();
                if (NullOrEmpty.isFalse(keyValue.getValue())) {
                    lastModifiedTimestamp = Long.valueOf(keyValue.value);
                }
                dataSource.setLastModifiedTimestamp(lastModifiedTimestamp);
                break;
            }
            case "dpMgrRef": {
                // A malformed manager key is only logged, leaving the manager unset and the rest
                // of the parse intact.
                try {
                    if (NullOrEmpty.isFalse(keyValue.getValue())) {
                        Reference mgrRef = new Reference(ModelKey.create(keyValue.getValue()));
                        dataSource.setManager(mgrRef);
                    }
                    else {
                        logger.info("Could not get manager reference, dpMgrRef value is null");
                    }
                } catch (Exception e) {
                    logger.error("Unable to set manager in Data source {}", config.getDataSource());
                }
                break;
            }
            // Unmatched keys are compared with the connection keys. The host goes straight to the
            // URL, while user and password are staged for populateCredentials. Other keys, such as
            // a subclass's own entries, are ignored, and all are ignored when connKeys is null.
            default: {
                if (null != connKeys) {
                    if (key.equals(connKeys.hostKey)) {
                        dataSource.setUrl(keyValue.getValue());
                    } else if(key.equals(connKeys.userKey)) {
                        connKeyVal.put(connKeys.userKey, keyValue.getValue());
                    } else if(key.equals(connKeys.pwdKey)) {
                        connKeyVal.put(connKeys.pwdKey, keyValue.getValue());
                    }
                }
            }
            }
        }
        // Run after the loop so user and password apply together regardless of their order in the
        // list.
        populateCredentials(config, connKeys, connKeyVal, dataSource);
    }

    private void populateCredentials(DataSourceConfiguration config, ConnectionKeys connKeys,
            Map<String, String> connKeyVal, BaseDataSource dataSource) {
        // An empty map leaves any existing credentials untouched. If only the user entry is
        // present, the password is set to null, because connKeyVal.get returns null.
        if (NullOrEmpty.isFalse(connKeyVal)) {
            // The credential type is chosen from the configuration's declared source, so an AWS
            // configuration requires an AWSCredentialsBaseDataSource entity.
            if (config.getDataSource().equals(SupportedDataSourceEnum.AWS)) {
                AWSCredentials awsCredentials = ((AWSCredentialsBaseDataSource) dataSource).getCredentials();
                if (awsCredentials == null) {
                    awsCredentials = new AWSCredentials();
                    ((AWSCredentialsBaseDataSource) dataSource).setCredentials(awsCredentials);
                }
                awsCredentials.setAccessKey(connKeyVal.get(connKeys.userKey));
                awsCredentials.setSecretKey(connKeyVal.get(connKeys.pwdKey));
            } else {
                PasswordCredentials passwordCredentials = ((PasswordCredentialsBaseDataSource) dataSource)
                        .getCredentials();
                // Credentials are created only when the entity has none, otherwise the existing
                // object is overwritten in place.
                if (passwordCredentials == null) {
                    passwordCredentials = new PasswordCredentials();
                    ((PasswordCredentialsBaseDataSource) dataSource).setCredentials(passwordCredentials);
                }
                passwordCredentials.setUserName(connKeyVal.get(connKeys.userKey));
                passwordCredentials.setPassword(connKeyVal.get(connKeys.pwdKey));
            }
        }
    }
}
