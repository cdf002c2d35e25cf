package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.InfraChangeEventsPublisher;
import com.pelvanix.SaasListener.config.infra.InfraNodeConverter;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.Clock;
import com.pelvanix.grid.KafkaSdmPublisher;
import com.pelvanix.grid.KafkaTopic;
import com.pelvanix.grid.LargeSDMEventHandler;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeType;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.servicehealth.ServiceType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Saves data sources through the adaptor built as ServiceThriftListener.init builds it, on the MEMORY store. */
public class DataSourceStoreAdaptorTest {
    private static final int CID = 10;
    private static final String COLLECTOR = "i3-collector";
    private static DataSourceStoreAdaptor adaptor;

    @BeforeClass
    public static void buildAdaptor() throws Exception {
        // The same seed as the service of the other tests, whichever of them creates the one store first.
        System.setProperty("pelvanix.store.seed", "src/test/resources/test-store-seed.txt");
        ConfigStore store = ConfigStoreFactory.getInstance().getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY);
        PropertiesConfiguration properties = new PropertiesConfiguration("conf/thrift.properties");
        KafkaSdmPublisher kafka = KafkaSdmPublisher.getInstance(properties, LargeSDMEventHandler.getInstance(store,
                properties.getLong("systems.kafka.consumer.fetch.message.max.bytes"), ServiceType.GRID),
                Collections.singletonMap(KafkaTopic.TOPIC3.getName(), properties.getInt("systems.topic3.partition.count")));
        InfraChangeEventsPublisher publisher = new InfraChangeEventsPublisher(kafka);
        CustomerIdService customerIdService = new CustomerIdService(store, new SaasUtilities());
        NodeIdService nodeIdService = new NodeIdService(store);
        NodeStorageAdaptor nodes = new NodeStorageAdaptor(store, new InfraNodeConverter(store, nodeIdService),
                customerIdService, nodeIdService, publisher);
        adaptor = new DataSourceStoreAdaptor(store, customerIdService, nodeIdService, nodes, publisher);

        // The collector the data sources run on, registered as pairing registers it.
        NodeInfo collector = new NodeInfo();
        collector.setNodeId(COLLECTOR);
        collector.setCustomerId(Integer.toString(CID));
        collector.setNodeType(NodeType.PROXY_VM);
        collector.setIpAddress("10.3.0.100");
        collector.setRegisteredTimestamp(now());
        nodes.saveNode(CID, collector, now());
    }

    static long now() {
        return Clock.instance().getCurrentTimeMillis();
    }

    static DataSourceConfiguration config(SupportedDataSourceEnum type, String... keyValues) {
        DataSourceConfiguration config = new DataSourceConfiguration();
        config.setDataSource(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            config.addToKeyValueList(new KeyValue(keyValues[i], keyValues[i + 1]));
        }
        return config;
    }

    @Test
    public void savedVCenterAndCiscoSwitchGiveBackTheirConnectionKeys() throws Exception {
        assertSavedAndReadBack(SupportedDataSourceEnum.VCENTER, "VC_URL", "VC_USER", "VC_PWD");
        assertSavedAndReadBack(SupportedDataSourceEnum.CISCON5K, "N5K_HOST", "N5K_USER", "N5K_PWD");
    }

    @Test
    public void genericSwitchWithoutSubTypeIsNotStoredAsInfoblox() throws Exception {
        try {
            adaptor.saveDataSource(CID, config(SupportedDataSourceEnum.GENERICSWITCH, "dpId", "GENERICSWITCH_10.3.0.7",
                    "_collectorId", COLLECTOR, "HOST", "10.3.0.7", "USER", "admin", "PWD", "secret"), now());
        } catch (NullPointerException noConverter) {
            // no converter for a generic switch without a sub-type
        }
        assertNull(adaptor.getDataSource(CID, "GENERICSWITCH_10.3.0.7", now()));
    }

    private void assertSavedAndReadBack(SupportedDataSourceEnum type, String hostKey, String userKey, String pwdKey)
            throws Exception {
        adaptor.saveDataSource(CID, config(type, "_collectorId", COLLECTOR, "nickName", "i3 " + type,
                hostKey, "10.3.0.1", userKey, "admin", pwdKey, "secret"), now());

        DataSourceConfiguration back = adaptor.getDataSource(CID, type.name() + "_10.3.0.1", now());
        Map<String, String> values = DPConnectionConfigUtils.getKeyValueMap(back);
        assertEquals(type, back.getDataSource());
        assertEquals("10.3.0.1", values.get(hostKey));
        assertEquals("admin", values.get(userKey));
        assertEquals("secret", values.get(pwdKey));
        assertEquals(COLLECTOR, values.get("_collectorId"));
        assertEquals("i3 " + type, values.get("nickName"));
    }
}
