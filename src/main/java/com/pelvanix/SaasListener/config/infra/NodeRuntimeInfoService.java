/*
 * Builds runtime records and health metrics for infrastructure nodes from status blobs kept in the
 * key-value store and from live readings of the local host. For a platform node,
 * createRuntimeInfoForPlatform assembles a NodeStatusMessage from the store, emits memory, disk,
 * CPU, reachability and latency histograms, and writes a ComputeUtilizationInfo back to the store.
 * It then stores a PlatformNodeRuntime and refreshes the platform's NodeInfo. For a collector
 * node, updateCollectorRuntime takes a supplied NodeStatusMessage and stores a ProxyNodeRuntime
 * that also carries VM counts, flow state and flow count gathered across its data providers. Both
 * paths share populateNodeRuntime, which decodes each status blob on its own so one bad blob does
 * not stop the others.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.common.collect.Sets;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.management.OperatingSystemMXBean;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.SaasListener.config.datasource.common.DataSourceStoreAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.SaasListener.stats.FlowStatsService;
import com.pelvanix.collector.config.protobufs.DPHealthStatus;
import com.pelvanix.collector.config.protobufs.DataProviderIdentifier;
import com.pelvanix.common.Clock;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.HealthAndMetricReporterType;
import com.pelvanix.common.LinuxCommandExecutor;
import com.pelvanix.common.NodeDataSizePrediction;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.PreconditionsWithLogger;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.healthandmetrics.node.CpuUtilizationProvider;
import com.pelvanix.healthandmetrics.node.DiskLatencyProvider;
import com.pelvanix.healthandmetrics.node.NetworkLatencyProvider;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.datasource.core.VMCountHolder;
import com.pelvanix.model.vrni.node.InfraNodeRuntime;
import com.pelvanix.model.vrni.node.PlatformNodeRuntime;
import com.pelvanix.model.vrni.node.ProxyNodeRuntime;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.NodeInfo;
import com.pelvanix.saasrpc.interfaces.NodeStatusMessage;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.servicemgmt.versioncontrol.ComputeUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.DiskUtilizationInfo;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeState;
import com.pelvanix.servicemgmt.versioncontrol.OnlineUpgradeStatus;
import com.pelvanix.servicemgmt.versioncontrol.PerformanceTelemetryServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.PerformanceTelemetryStatus;
import com.pelvanix.servicemgmt.versioncontrol.ServiceState;
import com.pelvanix.servicemgmt.versioncontrol.ServiceStatus;
import com.pelvanix.servicemgmt.versioncontrol.ServicesStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportServerReachabilityStatus;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelState;
import com.pelvanix.servicemgmt.versioncontrol.SupportTunnelStatus;
import com.pelvanix.servicemgmt.versioncontrol.UpgradeServerReachabilityStatus;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.arkin.licensing.data.CustomerState;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRuntimeInfoService
{
    private final Logger logger = LoggerFactory.getLogger( getClass() );

    /**
     * Derived once from configStore in the constructor. getFromKv and the ComputeUtilizationInfo
     * write use store id 0, while the collector status read passes the customer id instead.
     */
    private final ConfigStore.KeyValueStore keyValueStore;
    private final ConfigStore configStore;
    private final NodeIdService nodeIdService;
    private final DataSourceStoreAdaptor adaptor;
    /**
     * Used only by updatePlatformCanonical to read and save the platform's NodeInfo.
     */
    private final NodeStorageAdaptor nodeStorageAdaptor;

    /**
     * Supplies the reporter flow count that updateVMCountNLimitInRuntime copies into the collector
     * runtime.
     */
    private final FlowStatsService flowStatsService;

    public NodeRuntimeInfoService(final ConfigStore configStore,
                                  final NodeIdService nodeIdService,
                                  final DataSourceStoreAdaptor adaptor,
                                  final NodeStorageAdaptor nodeStorageAdaptor,
                                  final FlowStatsService flowStatsService)
    {
        // Only configStore is checked, because the next lines dereference it at once; the other
        // collaborators are stored as given and are first touched when a runtime is built.
        PreconditionsWithLogger.checkNotNull( logger, configStore, "Store cannot be null" );
        this.configStore = configStore;
        keyValueStore = this.configStore.getKeyValStore();
        this.nodeIdService = nodeIdService;
        this.adaptor = adaptor;
        this.nodeStorageAdaptor = nodeStorageAdaptor;
        this.flowStatsService = flowStatsService;
    }

    /**
     * Runs the whole platform-node refresh and swallows every Throwable, so a failing step only
     * logs and skips the steps after it. The customer id arrives as a string and is parsed only
     * after the metrics step, so a non-numeric id still emits metrics before stopping with a
     * NumberFormatException.
     */
    public void createRuntimeInfoForPlatform( final String customerId,
                                              final String deploymentId,
                                              final String instanceId )
    {
        try
        {
            // The message is filled from stored blobs rather than received over the wire. Any blob
            // that is missing stays null, and every later reader skips it.
            final NodeStatusMessage nodeStatusMessage = getNodeStatusMessage( deploymentId, instanceId );
            // Runs before the runtime update and also writes ComputeUtilizationInfo to the store.
            // An exception here, for example from the store write, stops the runtime and canonical
            // updates for this call.
            setCustomMetricsForNode( customerId, deploymentId, instanceId, nodeStatusMessage );
            updatePlatformRuntime( Integer.valueOf( customerId ), instanceId, nodeStatusMessage );
            // Refreshes the local platform node record, which is looked up by the IID from system
            // properties rather than by instanceId.
            updatePlatformCanonical( Integer.valueOf( customerId ) );
        }
        catch ( final Throwable t )
        {
            logger.error( "Exception in createRuntimeInfoForPlatform", t );
        }
    }

    /**
     * Stores a ProxyNodeRuntime for one collector. It combines the shared fields from
     * populateNodeRuntime with the collector's last activity time, its VM counts per cloud type,
     * its flow state and its flow count.
     */
    public void updateCollectorRuntime( final int customerId,
                                        final String collectorId,
                                        final NodeStatusMessage nodeStatusMessage )
    {
        // Resolved outside the try block, so a failure while resolving the model key reaches the
        // caller instead of being logged here.
        final ModelKey proxyMk = getNodeMK( customerId, collectorId, true, nodeIdService );
        try
        {
            final ProxyNodeRuntime runtime = new ProxyNodeRuntime();
            populateNodeRuntime( customerId, collectorId, nodeStatusMessage, runtime );
            // Runs after populateNodeRuntime, so the collector status time read from the store
            // replaces any ServicesStatus timestamp set there. The value is -1 when no status is
            // stored.
            runtime.setLastActiveTime( getCollectorLatestActivityTime( customerId, collectorId, keyValueStore ) );
            // Can throw, for instance while listing customers. The catch below then logs the
            // failure and nothing is stored for this collector.
            updateVMCountNLimitInRuntime( customerId, collectorId, runtime, proxyMk );
            ConfigStoreUtils.store( proxyMk,
                    configStore,
                    runtime,
                    BaseCoreEntity.PropertyName._runtime.name(),
                    0,
                    false );
        }
        catch ( final Exception e )
        {
            logger.error( "not able to store collector runtime proxyMk {}", proxyMk, e );
        }
    }

    /**
     * Reads a Base64 string from store id 0 and returns the decoded bytes. It returns null both
     * when the key has no value and when the read or decode fails, so callers cannot tell those
     * cases apart.
     */
    private byte[] getFromKv( final String key )
    {
        try
        {
            final String str = keyValueStore.get( 0, key ).get();
            if ( NullOrEmpty.isFalse( str, true ) )
            {
                return Base64.getDecoder().decode( str );
            }
        }
        catch ( final Exception e )
        {
            logger.error( "Failed getting {} from KV", key, e );
        }
        
        // Reached on a failed read as well as on an empty one, so a failure logs both an error and
        // this line.
        logger.info( "No Data in DB for {}", key );
        return null;
    }

    /**
     * Each key combines deploymentId, instanceId and the simple class name of the status type.
     * These are the same keys setCustomMetricsForNode uses to write ComputeUtilizationInfo. The
     * node id is set so populateNodeRuntime can look up the disk consumption prediction.
     */
    private NodeStatusMessage getNodeStatusMessage( final String deploymentId,
                                                    final String instanceId )
    {
        final NodeStatusMessage nodeStatusMessage = new NodeStatusMessage();
        nodeStatusMessage.setNodeId( instanceId );
        nodeStatusMessage.setDiskUtilizationInfo( getFromKv( CommonUtils.getStatusKey( deploymentId,
                instanceId,
                DiskUtilizationInfo.class.getSimpleName() ) ) );
        nodeStatusMessage.setUpgradeServerReachabilityStatus( getFromKv( CommonUtils.getStatusKey( deploymentId,
                instanceId,
                UpgradeServerReachabilityStatus.class.getSimpleName() ) ) );
        nodeStatusMessage.setSupportServerReachabilityStatus( getFromKv( CommonUtils.getStatusKey( deploymentId,
                instanceId,
                SupportServerReachabilityStatus.class.getSimpleName() ) ) );
        nodeStatusMessage.setPerformanceTelemetryServerReachabilityStatus( getFromKv( CommonUtils.getStatusKey( deploymentId,
                instanceId,
                PerformanceTelemetryServerReachabilityStatus.class.getSimpleName() ) ) );
        nodeStatusMessage.setServicesStatus( getFromKv( CommonUtils.getStatusKey( deploymentId,
                instanceId,
                ServicesStatus.class.getSimpleName() ) ) );
        return nodeStatusMessage;
    }
    
    /**
     * Collects name and value pairs from the host and from the decoded status blobs, and reports
     * each one as a node-level histogram tagged with the customer, instance and PLATFORM_NODE
     * type. It then writes the builder's RAM and CPU percentages to the store as a Base64
     * ComputeUtilizationInfo under the node's status key, and blocks on that write; a store
     * failure propagates to the caller. Each probe section catches only its own expected failures,
     * so one missing reading drops only its own metrics.
     */
    private void setCustomMetricsForNode( final String customerId,
                                          final String deploymentId,
                                          final String instanceId,
                                          final NodeStatusMessage nodeStatusMessage ) throws Exception
    {
        final ComputeUtilizationInfo.Builder builder = ComputeUtilizationInfo.newBuilder();
        final ArrayList<Pair<String, Long>> metricsList = new ArrayList<>();

        final OperatingSystemMXBean platformMXBean = ManagementFactory.getPlatformMXBean( OperatingSystemMXBean.class );
        final long freeMemory = platformMXBean.getFreePhysicalMemorySize();
        final long totalMemory = platformMXBean.getTotalPhysicalMemorySize();
        final long usedMemory = totalMemory - freeMemory;
        // Kept in hundredths of a percent, while the builder below gets whole percent. For 6 GiB
        // used of 8 GiB, this yields 7500 and the builder gets 75.
        final long usedMemoryPercentage = ( 10000 * usedMemory ) / totalMemory;
        metricsList.add( Pair.of( "free.memory", freeMemory ) );
        metricsList.add( Pair.of( "used.memory", usedMemory ) );
        metricsList.add( Pair.of( "used.memory.percentage", usedMemoryPercentage ) );
        builder.setRamUsedPercent( ( usedMemory * 100 ) / totalMemory );

        try
        {
            final byte[] storedData = nodeStatusMessage.getDiskUtilizationInfo();
            // A missing blob from getFromKv is null, so the disk metrics are simply omitted.
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final DiskUtilizationInfo diskUtilizationInfo = DiskUtilizationInfo.parseFrom( storedData );
                final long usedDisk = diskUtilizationInfo.getUsedBytes();
                final long totalDisk = diskUtilizationInfo.getTotalBytes();
                // Same hundredths-of-a-percent scale: 300 GB used of 1000 GB gives 3000. Only
                // InvalidProtocolBufferException is caught, so any other exception in this block
                // leaves the method.
                final long usedDiskPercentage = ( 10000 * usedDisk ) / totalDisk;
                metricsList.add( Pair.of( "total.disk", totalDisk ) );
                metricsList.add( Pair.of( "used.disk", usedDisk ) );
                metricsList.add( Pair.of( "used.disk.percentage", usedDiskPercentage ) );
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get disk info." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getSupportServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final SupportServerReachabilityStatus status = SupportServerReachabilityStatus.parseFrom( storedData );
                // Booleans become 1 or 0 so they can be reported as histogram values.
                final long isReachable = status.getReachable() ? 1 : 0;
                metricsList.add( Pair.of( "support.server.reachable", isReachable ) );
                final SupportTunnelStatus supportTunnelStatus = status.getSupportTunnelStatus();
                if ( null != supportTunnelStatus )
                {
                    final SupportTunnelState state = supportTunnelStatus.getState();
                    // Stays -1 when the tunnel state is neither On nor Off, keeping an unknown
                    // state apart from a disabled one. The two blocks below follow the same
                    // scheme.
                    long isEnabled = -1;
                    if ( SupportTunnelState.On.equals( state ) )
                    {
                        isEnabled = 1;
                    }
                    else if ( SupportTunnelState.Off.equals( state ) )
                    {
                        isEnabled = 0;
                    }
                    metricsList.add( Pair.of( "support.tunnel.enabled", isEnabled ) );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get support server reachablity status." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getUpgradeServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final UpgradeServerReachabilityStatus status = UpgradeServerReachabilityStatus.parseFrom( storedData );
                final long isReachable = status.getReachable() ? 1 : 0;
                metricsList.add( Pair.of( "upgrade.server.reachable", isReachable ) );
                final OnlineUpgradeStatus onlineUpgradeStatus = status.getOnlineUpgradeStatus();
                if ( null != onlineUpgradeStatus )
                {
                    final OnlineUpgradeState state = onlineUpgradeStatus.getState();
                    long isEnabled = -1;
                    if ( OnlineUpgradeState.U_On.equals( state ) )
                    {
                        isEnabled = 1;
                    }
                    else if ( OnlineUpgradeState.U_Off.equals( state ) )
                    {
                        isEnabled = 0;
                    }
                    metricsList.add( Pair.of( "online.upgrade.enabled", isEnabled ) );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get upgrade server reachablity status." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getPerformanceTelemetryServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final PerformanceTelemetryServerReachabilityStatus status = PerformanceTelemetryServerReachabilityStatus.parseFrom( storedData );
                final long isReachable = status.getReachable() ? 1 : 0;
                metricsList.add( Pair.of( "performance.telemetry.server.reachable", isReachable ) );
                final PerformanceTelemetryStatus performanceTelemetryStatus = status.getPerformanceTelemetryStatus();
                if ( null != performanceTelemetryStatus )
                {
                    final ServiceState state = performanceTelemetryStatus.getNodeServiceState();
                    long isEnabled = -1;
                    if ( ServiceState.ON.equals( state ) )
                    {
                        isEnabled = 1;
                    }
                    else if ( ServiceState.OFF.equals( state ) )
                    {
                        isEnabled = 0;
                    }
                    metricsList.add( Pair.of( "performance.telemetry.enabled", isEnabled ) );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get performance telemetry server reachability status." );
        }

        try
        {
            final CpuUtilizationProvider.CpuUtilization util = CpuUtilizationProvider.getCpuUtilization( new LinuxCommandExecutor() );
            // CPU is the only live reading that also feeds the stored ComputeUtilizationInfo. If
            // the provider yields nothing, the builder's CPU field is left unset.
            if ( null != util && null != util.getTotalActiveTime() )
            {
                // Multiplied by 100 before truncating to long, so a total active time of 0.37 is
                // reported as 37, to the histogram and the builder alike.
                final long cpuUtilization = Double.valueOf( util.getTotalActiveTime().doubleValue() * 100 )
                        .longValue();
                metricsList.add( Pair.of( "cpu.utilization.percentage", cpuUtilization ) );
                builder.setCpuBusyPercent( cpuUtilization );
            }
        }
        catch ( Exception e )
        {
            logger.info( "failed to get cpu utilization. {}", e.getMessage() );
        }

        try
        {
            final DiskLatencyProvider.DiskLatencyStats stats = DiskLatencyProvider.getDiskLatencyStats( new LinuxCommandExecutor() );
            if ( null != stats )
            {
                // The casts truncate toward zero, and the await times are scaled by 1000 first.
                // For example, a readAwait of 0.25 becomes 250, and 12.9 reads per second becomes
                // 12.
                metricsList.add( Pair.of( "reads.rate", ( long ) stats.readsPerSec ) );
                metricsList.add( Pair.of( "write.rate", ( long ) stats.writesPerSec ) );
                metricsList.add( Pair.of( "read.await.time", ( long ) ( stats.readAwait * 1000 ) ) );
                metricsList.add( Pair.of( "write.await.time", ( long ) ( stats.writeAwait * 1000 ) ) );
            }
        }
        catch ( Exception e )
        {
            logger.info( "failed to get disk latency stats. {}", e.getMessage() );
        }
        
        // Network latency is probed only when CommonUtils reports a platform cluster and this node
        // is not platform1.
        if ( CommonUtils.isPlatformCluster() && !CommonUtils.isPlatform1() )
        {
            try
            {
                final NetworkLatencyProvider.NetworkLatencyStats stats = NetworkLatencyProvider.getNetworkLatencyStats(new LinuxCommandExecutor());
                if ( null != stats )
                {
                    // Scaled by 1000 and truncated, so an rttmax of 0.0014 becomes 1.
                    metricsList.add( Pair.of( "rtt.max", Float.valueOf( stats.rttmax * 1000 ).longValue() ) );
                    metricsList.add( Pair.of( "rtt.avg", Float.valueOf( stats.rttavg * 1000 ).longValue() ) );
                }
            }
            catch ( Exception e )
            {
                logger.info( "failed to get network latency stats. {}", e.getMessage() );
            }
        }

        // Report all collected metrics as histograms.
        if ( NullOrEmpty.isFalse( metricsList ) )
        {
            // The pairs are logged and reported in the order they were added. Names for which
            // MetricCommonUtils.isDiskMetricForDD is true go to the wider reporter set.
            metricsList.forEach( metrics -> {
                logger.info( "IID {}, Metric name {}, Metric Value {}", instanceId, metrics.getLeft(), metrics.getRight() );
                // Send Disk Metrics to Both Data Dog and Pelvanix.
                final EnumSet<HealthAndMetricReporterType> reporterType = MetricCommonUtils.isDiskMetricForDD( metrics.getLeft() ) ? PelvanixMetrics.DD_AND_VRNI_REPORTERS : PelvanixMetrics.VRNI_REPORTER;
                PelvanixMetrics.histogram( PelvanixMetrics.createMetricName( metrics.getLeft() ),
                                        reporterType,
                                        "cid",
                                        customerId,
                                        PelvanixMetrics.CustomMetricRefTag.REFTAG_IID.name(),
                                        instanceId,
                                        PelvanixMetrics.CustomMetricRefTag.REFTAG_OT.name(),
                                        String.valueOf( ObjectType.PLATFORM_NODE.getNumber() ),
                                        "level",
                                        "node" )
                .update( metrics.getRight().longValue() );
            } );
        }

        // Store the payload in DB
        keyValueStore
                .set( 0,
                      CommonUtils.getStatusKey( deploymentId,
                                                instanceId,
                                                ComputeUtilizationInfo.class.getSimpleName() ),
                      Base64.getEncoder().encodeToString( builder.build().toByteArray() ),
                      Long.MAX_VALUE )
                .get();
    }

    /**
     * Builds and stores a PlatformNodeRuntime from the shared fields only; no VM or flow data is
     * added for platforms. Only the store call is guarded, so a failure while resolving the model
     * key reaches createRuntimeInfoForPlatform.
     */
    private void updatePlatformRuntime( final int customerId, final String platformId,
            final NodeStatusMessage nodeStatusMessage )
    {
        final PlatformNodeRuntime runtime = new PlatformNodeRuntime();
        populateNodeRuntime( customerId, platformId, nodeStatusMessage, runtime );
        final ModelKey platformMk = getNodeMK( customerId, platformId, false, nodeIdService );
        try
        {
            ConfigStoreUtils.store( platformMk, configStore, runtime,
                    BaseCoreEntity.PropertyName._runtime.name(), 0, false );
        }
       catch ( final Exception e )
        {
            logger.error( "not able to store Platform runtime platformMk {}", platformMk, e );
        }
    }

    /**
     * Reads the NodeDataSizePrediction blob for the node and returns its daily rate. It returns -1
     * when the blob is absent, has no rate, or fails to parse, so a stored rate of 0 stays
     * distinct from "unknown".
     */
    private double getDailyDiskConsumptionRate( final String nodeId )
    {
        final String key = CommonUtils.getDiskSpacePredictionKey( nodeId );
        double diskConsumptionRate = -1;
        try
        {
            NodeDataSizePrediction nodeDataSizePrediction;
            final byte[] storedData = getFromKv( key );
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                nodeDataSizePrediction = NodeDataSizePrediction.parseFrom( storedData );
                if ( null != nodeDataSizePrediction && nodeDataSizePrediction.hasDailyDiskConsumptionRate() )
                {
                    diskConsumptionRate = nodeDataSizePrediction.getDailyDiskConsumptionRate();
                }
            }
        }
        catch ( final Exception e )
        {
            logger.info( "failed to get DailyDiskConsumptionRate for IID {}", nodeId );
        }
        return diskConsumptionRate;
    }
    
    /**
     * Gathers the data provider ids attached to this collector and sums their VM counts into AWS,
     * Azure and a catch-all bucket. It also records whether any provider has flows enabled and the
     * latest flow report time, then adds the collector's flow count from FlowStatsService.
     */
    private void updateVMCountNLimitInRuntime( final int customerId,
                                               final String collectorId,
                                               final ProxyNodeRuntime runtime,
                                               final ModelKey proxyMk ) throws Exception
    {
        int awsVMCount = 0;
        int vcVMCount = 0;
        int azureVMCount = 0;
        
        // Deduplicates identifiers that carry the same customer and provider id, and keeps them in
        // insertion order so the loop visits them as they were fetched.
        final Set<DataProviderIdentifier> dataProviders = Sets.newLinkedHashSet();
        // For the super tenant outside on-prem deployments, gather data providers of all active customers
        if ( CommonUtils.getDeploymentType() != DeploymentType.onprem && CommonUtils.getSuperTenantId() == customerId )
        {
            // Only ACTIVE customers are scanned, and each identifier keeps its own customer id.
            // Later lookups therefore use the provider's customer, not the collector's.
            final Iterable<Integer> customers =
                    configStore.getCustomerStore().listAllCustomers( CustomerState.ACTIVE ).get();
            for ( int cid : customers )
            {
                final Set<String> dpIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore( String.valueOf( cid ),
                                                                                               collectorId,
                                                                                               keyValueStore);
                if ( NullOrEmpty.isFalse( dpIds ) )
                {
                    dpIds.forEach( dpId -> {
                        dataProviders.add(DataProviderIdentifier.newBuilder().setCustomerId( cid )
                                .setDataProviderIdentifier( dpId ).build());
                    } );
                }
            }
        }
        else
        {
            final Set<String> dpIds = SaasUtilities.fetchDataProviderIdsFromKeyValueStore( String.valueOf( customerId ),
                                                                                           collectorId,
                                                                                           keyValueStore);
            if ( NullOrEmpty.isFalse( dpIds ) )
            {
                dpIds.forEach( dpId -> {
                    dataProviders.add(DataProviderIdentifier.newBuilder().setCustomerId( customerId )
                            .setDataProviderIdentifier( dpId ).build());
                } );
            }
        }
        // The defaults stand when there are no providers: flows off, and a last flow time of -1.
        boolean isCollectorFlowEnabled = false;
        long lastFlowReportedTime = -1;
        final InfraHelper infraHelper = new InfraHelper(); 
        // get the VM count
        for ( final DataProviderIdentifier dpIdentifier : dataProviders )
        {
            String dpId = dpIdentifier.getDataProviderIdentifier();
            int cid = dpIdentifier.getCustomerId();
            // Once one provider reports flows enabled, the lookup is skipped for the rest, while
            // the loop keeps going for VM counts and flow times.
            if ( !isCollectorFlowEnabled )
            {
                isCollectorFlowEnabled = isFlowEnabled( cid, dpId );
            }

            final DPHealthStatus dpHealthStatus =
                    DPConnectionConfigUtils.getDpHealthStatusFromDB( keyValueStore,
                                                                     String.valueOf( cid ),
                                                                     dpId );

            // Providers without a stored health status add no VM count and no flow time, although
            // they have already been checked for flows above.
            if ( null == dpHealthStatus )
            {
                continue;
            }
            // get DP stats
            if ( dpHealthStatus.hasDpStats() && dpHealthStatus.getDpStats().hasNumberOfVMs() )
            {
                final int vmCount = dpHealthStatus.getDpStats().getNumberOfVMs();
                // Bucketing uses the provider id prefix. "AWS..." goes to AWS, "AZURE..." goes to
                // Azure, and every other id, whether vCenter or not, is added to the VM bucket.
                if ( dpId.startsWith( SupportedDataSourceEnum.AWS.name() ) )
                {
                    awsVMCount += vmCount;
                }
                else if ( dpId.startsWith( SupportedDataSourceEnum.AZURE.name() ) )
                {
                    azureVMCount += vmCount;
                }
                else
                {
                    vcVMCount += vmCount;
                }
            }
            // Keeps the largest time seen across providers, starting from -1. For example, values
            // of 100 and 250 give 250.
            lastFlowReportedTime = Math.max(
                    infraHelper.lastFlowReportedTime( dpHealthStatus, keyValueStore,
                            collectorId ), lastFlowReportedTime );
        }
        // All three holders are added even when their count is zero, so the runtime always carries
        // the three types.
        runtime.addVMCountHolder( new VMCountHolder( ObjectType.AWS_INSTANCE, awsVMCount ) );
        runtime.addVMCountHolder( new VMCountHolder( ObjectType.VM, vcVMCount ) );
        runtime.addVMCountHolder( new VMCountHolder( ObjectType.AZURE_VIRTUAL_MACHINE, azureVMCount ) );
        runtime.setFlowEnabled( isCollectorFlowEnabled );
        runtime.setLastFlowReportedTime( lastFlowReportedTime );

        // The count is narrowed to int with intValue, so a value above Integer.MAX_VALUE wraps
        // around.
        runtime.setFlowCount( flowStatsService.getReporterFlowCount( customerId, proxyMk ).intValue() );
    }

    /**
     * Decides whether a provider supplies flows. Providers whose id has the FLOWPHYSICAL or
     * VELOCLOUD prefix count as flow sources without reading their configuration. For the others,
     * the stored configuration is read and the flag that matches its data source type is checked.
     */
    private boolean isFlowEnabled( final int customerId, final String dpId )
    {
        // Check a flow source is enabled
        if( dpId.startsWith( SupportedDataSourceEnum.FLOWPHYSICAL.name() ) )
        {
            return true;
        }else if( dpId.startsWith( SupportedDataSourceEnum.VELOCLOUD.name() ) )
        {
            return true;
        }
        final DataSourceConfiguration dsConfig = DPConnectionConfigUtils
                .getDataSourceConfigFromDB( String.valueOf( customerId ), dpId, adaptor );
        // A provider whose configuration cannot be found counts as having flows disabled.
        if ( null == dsConfig )
        {
            return false;
        }
        final String flowEnabledKey;
        // AWS and AZURE share one key, NSX and POLICYMANAGER share another, and every type not
        // listed falls back to ENABLE_IPFIX.
        switch ( dsConfig.dataSource )
        {
        case AWS:
        case AZURE:
            flowEnabledKey = "ENABLE_FLOWS";
            break;
        case NSX:
            flowEnabledKey = "ENABLE_NSX_IPFIX";
            break;
        case NSXT:
            flowEnabledKey = "ENABLE_NSXT_DFW_IPFIX";
            break;
        case POLICYMANAGER:
            flowEnabledKey = "ENABLE_NSX_IPFIX";
            break;
        default:
            flowEnabledKey = "ENABLE_IPFIX";
            break;
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // malformed value counts as disabled.
        return Boolean.parseBoolean( DataSourceConfigurationHelper.getDPValue( dsConfig, flowEnabledKey ) );
    }

    /**
     * Returns the collector's status value from the store as epoch-style milliseconds, or -1 when
     * it is absent or cannot be read or parsed.
     */
    private long getCollectorLatestActivityTime( final int customerId, String collectorId, ConfigStore.KeyValueStore kvStore )
    {
        String statusKey = SaasKeyValKeys.getKeyForCollectorStatus( String.valueOf( customerId ), collectorId );
        long collectionTime = -1;
        String statusVal;
        try {
            // Unlike getFromKv, this read passes the customer id as the store id, and the value is
            // a plain number rather than Base64.
            statusVal = kvStore.get( customerId, statusKey ).get();
            if ( NullOrEmpty.isFalse( statusVal, true ) ) {
                // A non-numeric value throws NumberFormatException, which the catch below logs,
                // leaving -1.
                collectionTime = Long.parseLong( statusVal );
            }
        } catch ( Exception e ) {
            logger.error( "Could not get collector status for collectorId :{}", collectorId, e );
        }
        return collectionTime;
    }

    /**
     * Fills the fields that platform and collector runtimes share. Each status blob is decoded in
     * its own try block, so a corrupt blob leaves only its own fields unset. Service statuses are
     * also reported as uptime histograms, and the disk consumption rate is always set, with -1
     * when unknown.
     */
    private void populateNodeRuntime( final int customerId,
                                      final String instanceId,
                                      final NodeStatusMessage nodeStatusMessage,
                                      final InfraNodeRuntime runtime )
    {
        try
        {
            final byte[] storedData = nodeStatusMessage.getDiskUtilizationInfo();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final DiskUtilizationInfo diskUtilizationInfo = DiskUtilizationInfo.parseFrom( storedData );
                if ( diskUtilizationInfo.hasUsedBytes() )
                {
                    // Integer division truncates toward whole megabytes. For example, 5368709120
                    // bytes gives 5120, and 1048575 bytes gives 0.
                    runtime.setUsedDataDiskInMB( diskUtilizationInfo.getUsedBytes() / 1024 / 1024 );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get disk info." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getSupportServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final SupportServerReachabilityStatus status = SupportServerReachabilityStatus.parseFrom( storedData );
                // Reachability is recorded only together with the tunnel state, so a blob without
                // tunnel status leaves both fields unset.
                if ( status.hasSupportTunnelStatus() )
                {
                    runtime.setSupportTunnelStatus( status.getSupportTunnelStatus().getState().name() );
                    runtime.setSupportServerReachable( status.getReachable() );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get support server reachablity status." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getPerformanceTelemetryServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final PerformanceTelemetryServerReachabilityStatus status = PerformanceTelemetryServerReachabilityStatus
                        .parseFrom( storedData );
                if ( status.hasPerformanceTelemetryStatus() )
                {
                    runtime.setPerfTelemetryStatus(
                            String.valueOf( status.getPerformanceTelemetryStatus().getNodeServiceState() ) );
                    runtime.setPerfTelemServerReachable( status.getReachable() );
                }
            }
        }
        catch ( final InvalidProtocolBufferException e )
        {
            logger.warn( "Exception in to getting perf telemetry server reachablity status.", e );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getUpgradeServerReachabilityStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final UpgradeServerReachabilityStatus status = UpgradeServerReachabilityStatus.parseFrom( storedData );
                // Unlike the support and telemetry blocks, reachability is recorded here whenever
                // the blob parses.
                if ( null != status )
                {
                    runtime.setUpgradeServerReachable( status.getReachable() );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get upgrade server reachablity status." );
        }

        try
        {
            final byte[] storedData = nodeStatusMessage.getServicesStatus();
            if ( NullOrEmpty.isFalse( storedData ) )
            {
                final ServicesStatus servicesStatus = ServicesStatus.parseFrom( storedData );
                if ( null != servicesStatus )
                {
                    final List<ServiceStatus> serviceStatusList = servicesStatus.getServiceStatusList();

                    // Sets the services timestamp as the last active time. updateCollectorRuntime
                    // later replaces it for collectors.
                    runtime.setLastActiveTime( servicesStatus.getTimestamp() );

                    final PropertyBag propertyBag = new PropertyBag();
                    for ( final ServiceStatus serviceStatus : serviceStatusList )
                    {
                        if ( serviceStatus.hasServiceName() )
                        {
                            final PropertyValue pv = new PropertyValue( serviceStatus.getServiceName(), String.valueOf( serviceStatus.getRunning() ) );
                            propertyBag.addPropertyValue( pv );
                            // Encodes service health for the histogram: 0 is running and healthy,
                            // 1 is running but unhealthy, and 2 is not running, whatever the
                            // health flag says.
                            int value = serviceStatus.getRunning() ? ( serviceStatus.getHealthy() ? 0 : 1 ) : 2;
                            logger.debug( "Service Metric: {} {}", serviceStatus.getServiceName(), value );
                            PelvanixMetrics.histogram( PelvanixMetrics.createMetricName( "service.uptime" ),
                                                    PelvanixMetrics.VRNI_REPORTER,
                                                    "cid", Integer.toString( customerId ),
                                                    "service.name", serviceStatus.getServiceName(),
                                                    PelvanixMetrics.CustomMetricRefTag.REFTAG_IID.name(), instanceId,
                                                    PelvanixMetrics.CustomMetricRefTag.REFTAG_OT.name(), String.valueOf( ObjectType.PLATFORM_NODE.getNumber() ) )
                                     .update( value );
                        }
                    }
                    // The bag holds only the running flag, as a string, for each named service.
                    // Entries without a name are skipped in both the bag and the metrics.
                    runtime.setPropertyBag( propertyBag );
                }
            }
        }
        catch ( InvalidProtocolBufferException e )
        {
            logger.info( "failed to get Services Status." );
        }

        // Uses the node id set in the status message. For collectors, that id comes from whoever
        // built the supplied message.
        runtime.setDailyDiskConsumptionRate( getDailyDiskConsumptionRate( nodeStatusMessage.getNodeId() ) );
    }



    /**
     * Maps the node's IID to its GUID and builds the model key under PROXY_NODE or PLATFORM_NODE,
     * so collector and platform runtimes are stored under different object types.
     */
    private ModelKey getNodeMK( final int customerId, final String nodeId, boolean isProxy, NodeIdService nodeIdService )
    {
        ObjectType infraNodeOT = isProxy ? ObjectType.PROXY_NODE : ObjectType.PLATFORM_NODE;
        String guid = nodeIdService.getGUIDFromIID( customerId, nodeId );
        return ModelUtils.getModelKey( customerId, guid, infraNodeOT, configStore );
    }

    /**
     * Refreshes the stored NodeInfo of the node this process runs on with its current IP,
     * hostname, processor count and RAM. It reads and saves with the same timestamp. Failures are
     * only logged.
     */
    private void updatePlatformCanonical( final int customerId )
    {
        try
        {
            final long ts = Clock.instance().getCurrentTimeMillis();
            // The IID comes from system properties, so this always updates the local platform,
            // whatever instanceId createRuntimeInfoForPlatform was given.
            final String platformId = CommonUtils.getIIDFromSystemProperties();
            final String hostname = CommonUtils.getHostname();
            final String localIp = CommonUtils.getLocalIPv4Address();

            logger.info( "Updating existing platform with IID:{} hostname:{} and IP:{} for customer id:{}", platformId,
                    hostname, localIp, customerId );
            // The existing record is loaded first so that only the four host fields below change
            // before it is saved back.
            final NodeInfo nodeInfo = nodeStorageAdaptor.getNode( customerId, platformId, false, ts );
            nodeInfo.setIpAddress( localIp );
            nodeInfo.setName( hostname );
            nodeInfo.setAvailableProcessors( CommonUtils.getAvailableProcessors() );
            nodeInfo.setRamInBytes( CommonUtils.getRamInBytes() );
            nodeStorageAdaptor.saveNode( customerId, nodeInfo, ts );
        }
        catch ( Exception e )
        {
            logger.error( "Failed to update store with info", e );
        }
    }
}
