package com.pelvanix.SaasListener.config.utils;

import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.UANIValidator;
import com.pelvanix.SaasListener.config.datasource.cmdb.servicenow.utils.ServiceNowDataSourceConfigUtils;
import com.pelvanix.model.protobufs.CMDBGraphConfiguration;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.KeyValue;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ConfigStoreFactory;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.validation.ValidationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The values the data-source utilities refuse on their own (tenant 10). */
public class DataSourceConfigRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    interface Call {
        void run() throws Exception;
    }

    private static DataSourceConfiguration config(SupportedDataSourceEnum type, String... keyValues) {
        DataSourceConfiguration config = new DataSourceConfiguration();
        config.setDataSource(type);
        for (int i = 0; i < keyValues.length; i += 2) {
            config.addToKeyValueList(new KeyValue(keyValues[i], keyValues[i + 1]));
        }
        return config;
    }

    private static void assertRejected(Class<? extends Exception> type, String message, Call call) {
        try {
            call.run();
            fail("accepted, expected: " + message);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(message));
        }
    }

    @Test
    public void dataProviderIdNeedsTheIdentifyingValueOfItsType() {
        assertEquals("GENERICSWITCH_UANI_10.3.0.5", DPConnectionConfigUtils.generateDataProviderId(
                config(SupportedDataSourceEnum.GENERICSWITCH, "HOST", "10.3.0.5", "DS_SUB_TYPE", "uani")));
        assertRejected(IllegalArgumentException.class, "invalid dp connection key", () ->
                DPConnectionConfigUtils.generateDataProviderId(config(SupportedDataSourceEnum.VCENTER, "VC_USER", "admin")));
        assertRejected(IllegalArgumentException.class, "invalid dp connection key", () ->
                DPConnectionConfigUtils.generateDataProviderId(config(SupportedDataSourceEnum.GENERICSWITCH, "HOST", "10.3.0.5")));
        assertRejected(IllegalArgumentException.class, "invalid dp connection key", () ->
                DPConnectionConfigUtils.generateDataProviderId(config(SupportedDataSourceEnum.KUBERNETES, "nsxtManager", "m", "kubeConfig", "no kubeconfig")));
    }

    @Test
    public void nsxIpfixFlagIsDroppedOnlyWhenDisabled() {
        for (String enabled : new String[] {"true", "false"}) {
            DataSourceConfiguration nsx = config(SupportedDataSourceEnum.NSX, "ENABLE_NSX_IPFIX", enabled);
            DPConnectionConfigUtils.removeNSXIpfixKeysIfDisabled(nsx);
            assertEquals(enabled.equals("true") ? "true" : "", DPConnectionConfigUtils.getValue(nsx, "ENABLE_NSX_IPFIX"));
        }
    }

    @Test
    public void collectorOfADataSourceMustBeKnownAndTheTenantNumeric() {
        ConfigStore.KeyValueStore kv = ConfigStoreFactory.getInstance()
                .getOrCreateStore(ConfigStoreFactory.StoreType.MEMORY).getKeyValStore();
        assertRejected(RuntimeException.class, "Could not get collector id", () ->
                SaasUtilities.getCollectorId(config(SupportedDataSourceEnum.VCENTER, "VC_URL", "10.3.0.6"), "10", kv));
        assertRejected(NumberFormatException.class, "ten", () ->
                SaasUtilities.getCollectorId(config(SupportedDataSourceEnum.VCENTER, "_collectorId", "i3-c"), "ten", kv));
    }

    private static void assertGraphRejected(String message, Consumer<CMDBGraphConfiguration.Builder> change)
            throws Exception {
        CMDBGraphConfiguration.Builder graph = CMDBGraphConfiguration.newBuilder();
        JsonFormat.merge(ServiceNowDataSourceConfigUtils.readServiceNowGraphConfig(), graph);
        change.accept(graph);
        assertEquals(Pair.of(false, message),
                ServiceNowGraphConfigValidator.validateGraphConfiguration(JsonFormat.printToString(graph.build())));
    }

    @Test
    public void customisedServiceNowGraphMustBeComplete() throws Exception {
        assertEquals(Pair.of(true, ""), ServiceNowGraphConfigValidator.validateGraphConfiguration(
                ServiceNowDataSourceConfigUtils.readServiceNowGraphConfig()));
        assertEquals(Pair.of(false, "Invalid Graph Configuration format"),
                ServiceNowGraphConfigValidator.validateGraphConfiguration("{\"ciGroup\": [}"));
        assertGraphRejected("Required CI Groups missing", graph -> graph.removeCiGroup(0));
        assertGraphRejected("CI groups ignoredTierCIClasses must have valueType defined",
                graph -> graph.setCiGroup(7, graph.getCiGroup(7).toBuilder().clearValueType()));
        assertGraphRejected("TraversalRules must be defined", graph -> graph.clearTraversalRule());
        assertGraphRejected("TraversalRules definitions incorrect",
                graph -> graph.setTraversalRule(1, graph.getTraversalRule(1).toBuilder().clearToNode()));
        assertGraphRejected("AssociationRules definitions incorrect",
                graph -> graph.setAssociationRule(0, graph.getAssociationRule(0).toBuilder().setPriority(0)));
    }

    private File uaniZip(String switchCsv) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("switch.csv"));
            out.write(switchCsv.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    @Test
    public void uaniUploadMustDescribeTheSwitchItIsAddedForAndHoldTheMandatoryFiles() throws Exception {
        UANIValidator validator = new UANIValidator(0.06);
        File mismatched = uaniZip("fqdn,name\n10.3.0.9,i3-switch\n");
        assertRejected(ValidationException.class, "Mismatch in IP/FQDN", () ->
                validator.validate(Pair.of("10.3.0.8", mismatched.getPath())));
        assertFalse("a refused upload is deleted", mismatched.exists());

        File incomplete = uaniZip("fqdn,name\n10.3.0.9,i3-switch\n");
        assertRejected(ValidationException.class, "File switch-ports.csv expected as part of zip", () ->
                validator.validate(Pair.of("10.3.0.9", incomplete.getPath())));
    }
}
