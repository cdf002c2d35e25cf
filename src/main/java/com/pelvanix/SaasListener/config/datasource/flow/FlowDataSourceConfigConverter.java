/*
 * Converts NetFlow data sources between the entity form and DataSourceConfiguration. The entity's
 * FlowType chooses between the FLOWVDS and FLOWPHYSICAL enum values, and the reverse mapping
 * restores the FlowType. The reverse direction also writes a default nickName into the incoming
 * config before delegating, so the caller's config object is changed as a side effect.
 */
package com.pelvanix.SaasListener.config.datasource.flow;

import com.pelvanix.SaasListener.config.datasource.common.ConnectionKeys;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.vrni.datasource.FlowDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.datasource.core.FlowType;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowDataSourceConfigConverter extends DataSourceConfigConverter {

    /**
     * The same static key names are used for both conversion directions.
     */
    private static ConnectionKeys connKeys = new ConnectionKeys("HOST", "USER", "PWD");
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public FlowDataSourceConfigConverter(ConfigStore configStore, CustomerIdService customerIdService, NodeIdService nodeIdService) {
        super(configStore, customerIdService, nodeIdService);
    }

    @Override
    public DataSourceConfiguration fromDataSourceEntity(int cid, BaseDataSource baseDataSource) {
        FlowDataSource flowDataSource = (FlowDataSource) baseDataSource;
        DataSourceConfiguration dsConfig = new DataSourceConfiguration();
        // With a null entity the switch is skipped and the configuration keeps no data-source tag,
        // but it is still passed to the base helper below.
        if (null != flowDataSource) {
            switch (flowDataSource.getType()) {
                case VIRTUAL:
                    dsConfig.setDataSource(SupportedDataSourceEnum.FLOWVDS);
                    break;
                case PHYSICAL:
                    dsConfig.setDataSource(SupportedDataSourceEnum.FLOWPHYSICAL);
                    break;
                // Any FlowType other than VIRTUAL or PHYSICAL is only logged, leaving the
                // configuration untagged while the remaining fields are still filled.
                default:
                    logger.info("unsupported datasource: {}", flowDataSource);
                    break;
            }
        }
        super.fillDataSourceConfiguration(dsConfig, connKeys, flowDataSource);
        return dsConfig;
    }

    @Override
    public FlowDataSource toDataSourceEntity(int cid, DataSourceConfiguration config) {
        FlowDataSource flowDataSource = new FlowDataSource();
        // Switching on this enum throws NullPointerException if config.dataSource is null.
        SupportedDataSourceEnum supportedDataSourceEnum = config.dataSource;
        String flowType = null;
        switch (supportedDataSourceEnum){
            case FLOWPHYSICAL:
                flowDataSource.setType(FlowType.PHYSICAL);
                flowType="Physical";
                break;
            case FLOWVDS:
                flowDataSource.setType(FlowType.VIRTUAL);
                flowType="Virtual";
                break;
            // For any enum other than the two flow kinds, the entity's type stays unset and
            // flowType stays null.
            default:
                logger.info("unsupported flow datasource: {}", config);
                break;
        }
        // When the stored nickName is missing or empty, as judged by NullOrEmpty.isTrue, a default
        // is built from the flow kind. For example, FLOWPHYSICAL gives "NetFlow-Physical" and
        // FLOWVDS gives "NetFlow-Virtual".
        String name = DPConnectionConfigUtils.getDPValue(config, "nickName");
        if(NullOrEmpty.isTrue(name)){
            DPConnectionConfigUtils.setDPValue(config, "nickName", "NetFlow-".concat(flowType), false);
        }
        // Runs after the nickName default is written into config, so the base helper sees the
        // filled-in value.
        super.fillBaseDataSource(cid, config, connKeys, flowDataSource);
        return flowDataSource;
    }
}
