/*
 * Keeps NetFlowReporter objects in the config store in step with flow data-processor status
 * reports. changeNetFlowReporterByFlowStatus reads only the reporter list of the first status
 * entry and checks each reporter that has both an address and a last-reported time. A reporter
 * silent for more than six hours has its canonical and denormalized records deleted; any other
 * reporter is created or updated and marked flow-enabled only if it reported within the last
 * thirty minutes. Both paths derive the reporter GUID from its /32 address and the customer's
 * default Layer3 domain, and they log failures rather than throw them.
 */
package com.pelvanix.SaasListener.config.infra;

import com.pelvanix.common.Clock;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.NetFlowReporter;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetFlowReporterStorageService {
    private final ConfigStore configStore;
    private final PolicyManager policyManager;
    private final InfraChangeEventsPublisher publisher;
    /**
     * 30 minutes, i.e. 1,800,000 ms; a reporter older than this is still stored but marked
     * flow-disabled.
     */
    private final int disableDifferenceTimeInMillis = 30 * 60 * 1000;
    /**
     * 6 hours, i.e. 21,600,000 ms, which still fits in an int.
     */
    private final int deleteDifferenceTimeInMillis = 6 * 60 * 60 * 1000;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public NetFlowReporterStorageService(final ConfigStore configStore, final PolicyManager policyManager, final InfraChangeEventsPublisher publisher) {
        this.configStore = configStore;
        this.policyManager = policyManager;
        this.publisher = publisher;
    }

    public void changeNetFlowReporterByFlowStatus(int cid, final FlowDPStatuses flowDPStatuses, final Reference flowDsRef) {
        if (null != flowDPStatuses && flowDPStatuses.getStatusCount() > 0 && flowDPStatuses.getStatus(0).getReporterInfoCount() > 0) {
            long currentTime = Clock.instance().getCurrentTimeMillis();
            flowDPStatuses.getStatus(0).getReporterInfoList().forEach(reporterInfo -> {
                if (reporterInfo.hasLastReportedSec() && reporterInfo.hasReporterIp()) {
                    // The last report time is in seconds and is scaled to ms. For example, with
                    // now at 10,000,000 ms and a last report at 9,000 s, the age is 1,000,000 ms,
                    // so the reporter stays flow-enabled. An age of exactly six hours is kept,
                    // because the deletion test is strict.
                    long timeDifference = currentTime - reporterInfo.getLastReportedSec() * 1000L;
                    if (timeDifference > deleteDifferenceTimeInMillis) {
                        this.deleteNetFlowReporter(cid, reporterInfo.getReporterIp(), currentTime);
                    } else {
                        this.createOrUpdateNetFlowReporter(cid, reporterInfo.getReporterIp(), reporterInfo.getType(),
                                flowDsRef, timeDifference < disableDifferenceTimeInMillis, currentTime);
                    }
                }
            });
        }
    }

    private void createOrUpdateNetFlowReporter(int cid, final int reporterIp, final FlowSourceType type,
            final Reference flowDataSourceRef, final boolean isFlowEnabled, final long ts) {
        try {
            Long defaultDomainOid = configStore.getObjectId(cid, Layer3Domain.DEFAULT_DOMAIN).get();
            // The reporter address arrives as an int and is converted to dotted form before
            // building the /32 address.
            IpAddress ip = IpAddress.create(IpAddressUtils.intToIp(reporterIp), 32, IPAddressType.ENDPOINT);
            String netFlowReporterGuid = GuidUtils.getNetFlowReporterGuid(ip, defaultDomainOid);
            // Returns the stored canonical reporter or a new one; every report overwrites its
            // name, address, data source, enabled flag and flow type.
            NetFlowReporter netFlowReporter = ConfigStoreUtils.getOrCreateCanonicalObject(this.configStore,
                    netFlowReporterGuid, cid, NetFlowReporter.ENTITY_TYPE, NetFlowReporter.class, ts);
            netFlowReporter.setObjectGuid(netFlowReporterGuid);
            netFlowReporter.setName(ip.getIpAddress());
            netFlowReporter.setIp(ip);
            netFlowReporter.setDataSource(flowDataSourceRef);
            netFlowReporter.setFlowEnabled(isFlowEnabled);
            // A source type other than GENERIC_CISCO or SFLOW throws here, and the catch below
            // logs it, so that reporter is not stored.
            netFlowReporter.setFlowType(getFlowTypeFromSourceType(type));
            ConfigStoreUtils.store(cid, this.configStore, netFlowReporter, BaseCoreEntity.PropertyName._canonical.name(), ts, true);
            // A change event is published after each successful store, so one status report can
            // publish once per reporter.
            publisher.publishChangeSDMs();
        } catch (Exception e) {
            logger.error("not able to create/update Net Flow Reporter for Flow DataSource {}, reporter ip {}, Exception: {}",
                    flowDataSourceRef, reporterIp, e);
        }
    }

    private static NetFlowReporter.PhysicalFlowType getFlowTypeFromSourceType(FlowSourceType sourceType) {
        switch (sourceType) {
            case GENERIC_CISCO:
                return NetFlowReporter.PhysicalFlowType.FLOW_TYPE_CISCO;
            case SFLOW:
                return NetFlowReporter.PhysicalFlowType.FLOW_TYPE_SFLOW;
            default:
                throw new RuntimeException("Unknown flow source type for netflow reporter");
        }
    }

    private void deleteNetFlowReporter(int cid, final int reporterIp, long time) {
        try {
            Long defaultDomainOid = configStore.getObjectId(cid, Layer3Domain.DEFAULT_DOMAIN).get();
            // The GUID is built from the same /32 address and default-domain id as on the create
            // path, so it locates the reporter that path stored.
            String netFlowGuid = GuidUtils.getNetFlowReporterGuid(IpAddress.create(IpAddressUtils.intToIp(reporterIp), 32), defaultDomainOid);
            ModelKey netFlowReporterMk = ModelUtils.getModelKey(cid, netFlowGuid, ObjectType.NET_FLOW_REPORTER, this.configStore);
            // Both the canonical and the denormalized properties are deleted, so neither copy of
            // the reporter remains.
            ConfigStoreUtils.delete(cid, this.configStore, netFlowReporterMk, BaseCoreEntity.PropertyName._canonical.name(), time, true);
            ConfigStoreUtils.delete(cid, this.configStore, netFlowReporterMk, BaseCoreEntity.PropertyName._denorm.name(), time, true);
        } catch (Exception e) {
            logger.error("not able to delete Net Flow Reporters", e);
        }
    }
}
