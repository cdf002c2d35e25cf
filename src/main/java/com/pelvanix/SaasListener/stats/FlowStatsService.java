/*
 * Computes per-customer flow counts with flow search queries and stores them, Base64-encoded, in
 * the config store's key-value store. For each active customer, computeAndUpdateFlowStats calls
 * getFlowReporters, which reads data sources from a session at one timestamp and sorts them into
 * reporters grouped by proxy, reporters grouped by data source, and a flow-disabled set.
 * computeFlowStats and computeTenantFlowCount turn those model keys into count queries, which run
 * on a shared executor before one write per customer. Data sources of the flow and VeloCloud types
 * are not reporters themselves: their reporters come from DP statuses in the key-value store and
 * are active only if they reported within 1800 seconds. The read-side getters delegate to
 * FlowStatsReader, and the SD-WAN enterprise GUID is cached per customer in a map held by the
 * service.
 */
package com.pelvanix.SaasListener.stats;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.Clock;
import com.pelvanix.common.SaasKeyValKeys;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.DPUtils;
import com.pelvanix.dp.flow.FlowDPStatuses;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.flow.base.FlowSourceType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.velocloud.VeloCloudEdgeObservationDomainIdAssociationEntity;
import com.pelvanix.model.vrni.datasource.AWSDataSource;
import com.pelvanix.model.vrni.datasource.AzureDataSource;
import com.pelvanix.model.vrni.datasource.FlowDataSource;
import com.pelvanix.model.vrni.datasource.NSXTManagerDataSource;
import com.pelvanix.model.vrni.datasource.NSXVManagerDataSource;
import com.pelvanix.model.vrni.datasource.PolicyManagerDataSource;
import com.pelvanix.model.vrni.datasource.VCenterDataSource;
import com.pelvanix.model.vrni.datasource.VeloCloudDataSource;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.node.ProxyNode;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.FlowStatsReader;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.arkin.licensing.data.CustomerState;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the enterprise GUID cache, no state is kept between calls; every pass resolves
 * reporters afresh from a new session.
 */
public class FlowStatsService {

   private static final Logger logger = LoggerFactory.getLogger(FlowStatsService.class.getName());

   /**
    * Returned when no reporters are given, and the starting flowCount of FlowStats, so a customer
    * with no reporters still gets 0 stored.
    */
   @VisibleForTesting
   static final int UNSET_FLOW_COUNT = 0;
   /**
    * A reporter is active only while nowInSec minus its last reported second is at most this many
    * seconds; the limit itself still counts as active.
    */
   private static final int STALE_TIME_SEC = 1800;
   /**
    * Counts the flows of one reporter; %s takes the raw model key because the template already
    * holds the quotes.
    */
   private static final String FLOW_WHERE_REPORTERS_EQ_QUERY = "flows where reporterEntity.reporter.modelKey = '%s'";
   /**
    * Counts flows over several reporters; %s must be a comma-joined list of keys already wrapped
    * by addSingleQuotes, such as 'a','b'.
    */
   private static final String FLOW_WHERE_REPORTERS_IN_QUERY = "flows where reporterEntity.reporter.modelKey in (%s)";
   /**
    * The data source object types that getDataSources scans; each of them also has its own branch
    * in isFlowEnabled.
    */
   private static final Set<ObjectType> DATA_SOURCE_FLOWS = Sets.newHashSet(ObjectType.FLOW_DATA_SOURCE,
                                                                            ObjectType.VCENTER_DATA_SOURCE,
                                                                            ObjectType.NSXV_DATA_SOURCE,
                                                                            ObjectType.NSXT_DATA_SOURCE,
                                                                            ObjectType.POLICY_MGR_DATA_SOURCE,
                                                                            ObjectType.AWS_DATA_SOURCE,
                                                                            ObjectType.VELOCLOUD_DATA_SOURCE,
                                                                            ObjectType.AZURE_DATA_SOURCE);
   private static final String COMMA = ",";
   private static final String SINGLE_QUOTE = "'";
   private final ConfigStore configStore;
   private final DataModel dataModel;
   private final SearchUtils searchUtils;
   /**
    * Runs the per-data-source loads in getDataSources, the per-reporter count queries and each
    * customer's final key-value write.
    */
   private final ListeningExecutorService pool;
   /**
    * Built over the same config store; the read-side getters and the cache invalidation are
    * delegated to it.
    */
   private final FlowStatsReader flowStatsReader;
   /**
    * Passed with every search count query issued by this service.
    */
   private final QueryContext.QuerySource querySource;

   /**
    * Written only by getSDWanEnterprise, keyed by customer id; an empty Optional records that no
    * single enterprise was found for that customer.
    */
   final Map<Integer, Optional<String>> sdwanEnterpriseGuidByCid = new HashMap<>();


   /**
    * The executor is looked up by name from PelvanixExecutors, and the query source is fixed for
    * the service's lifetime.
    */
   public FlowStatsService(ConfigStore configStore, DataModel dataModel, SearchUtils searchUtils) {
      this.configStore = configStore;
      this.dataModel = dataModel;
      this.searchUtils = searchUtils;
      this.pool = PelvanixExecutors.instance().getFixedSizeExecutor("saas-flow-stats-exec");
      this.querySource = QueryContext.QuerySource.SAAS_LISTENER;
      this.flowStatsReader = new FlowStatsReader(configStore);
   }

   /**
    * compute the flow stats for all the customers and store them in the key-value store of the config store
    */
   public void computeAndUpdateFlowStats()
      throws Exception {
      // One timestamp for the whole pass, so every customer's session and every staleness check
      // use the same moment.
      long nowTs = Clock.instance().getCurrentTimeMillis();
      Iterable<Integer> customerIds =
         this.configStore.getCustomerStore().listAllCustomers(CustomerState.ACTIVE).get();
      // With no customers nothing is written and the reader cache is not invalidated.
      if (NullOrEmpty.isTrue(customerIds)) {
         logger.warn("No customer ids found");
         return;
      }
      logger.info("all customerIds :{}", customerIds);

      List<ListenableFuture<Void>> allFutures = new ArrayList<>();
      // An exception while resolving reporters or counting for one customer is caught at the end
      // of this loop body, so the remaining customers still run; that customer just gets no write
      // in this pass.
      for (final int cid : customerIds) {
         try {
            FlowReportersResult flowReporters = this.getFlowReportersByCollector(cid, nowTs);
            // The counts cover every reporter under any proxy; a reporter listed under two proxies
            // appears twice in values() and is queried twice, but the map keeps one entry for it.
            FlowStats tenantStats = this.computeFlowStats(cid, flowReporters.reportersByProxy.values());

            // Seeded with the tenant total; the builder is changed again inside the transform
            // callback, which runs only after all of this customer's count tasks have finished.
            final com.pelvanix.common.FlowStats.Builder flowStatsBuilder =
               com.pelvanix.common.FlowStats.newBuilder().setFlowCount(tenantStats.flowCount);

            // One stat per reporter, with only the model key and count set; the ReporterStat
            // entries built below are appended to the same repeated field.
            tenantStats.flowCountByReporters.forEach((key, value) ->
                                                         flowStatsBuilder
                                                            .addStatsBuilder()
                                                            .setModelKey(key.getKey())
                                                            .setFlowCount(value));

            // Each task returns an unbuilt ReporterStat builder, which addStats turns into a
            // message in the callback.
            List<ListenableFuture<com.pelvanix.common.FlowStats.ReporterStat.Builder>> statsTasks = new ArrayList<>();
            // Only flow and VeloCloud data sources have keys here, and each one's count is over
            // the reporters found in its DP statuses.
            for (ModelKey netFlowMk : flowReporters.reportersByDataSource.keySet()) {
               statsTasks
                  .add(pool.submit(() -> {
                                      int count = this.computeTenantFlowCount(cid,
                                                                              flowReporters.reportersByDataSource.get(
                                                                                 netFlowMk));

                                      return com.pelvanix.common.FlowStats.ReporterStat.newBuilder()
                                                      .setModelKey(netFlowMk.getKey())
                                                      .setFlowEnabled(true)
                                                      .setFlowCount(count);
                                   }
                  ));
            }
            // The proxy's count covers all of its active reporters together, so a proxy with
            // reporters A and B gets a single IN query over 'A','B'.
            for (ModelKey proxyMk : flowReporters.reportersByProxy.keySet()) {
               statsTasks
                  .add(pool.submit(() -> {
                                      int count = this.computeTenantFlowCount(cid,
                                                                              flowReporters.reportersByProxy.get(proxyMk));
                                      return com.pelvanix.common.FlowStats.ReporterStat.newBuilder()
                                                      .setModelKey(proxyMk.getKey())
                                                      .setFlowEnabled(true)
                                                      .setFlowCount(count);

                                   }
                  ));
            }
            // Disabled or stale reporters and data sources are still counted, one key per query,
            // and are flagged flowEnabled false.
            for (ModelKey inactiveFlowReporterMk : flowReporters.flowDisabledReporters) {
               statsTasks
                  .add(pool.submit(() -> {
                                      int count = this.computeTenantFlowCount(cid, Lists.newArrayList(inactiveFlowReporterMk));
                                      return com.pelvanix.common.FlowStats.ReporterStat.newBuilder()
                                                      .setModelKey(inactiveFlowReporterMk.getKey())
                                                      .setFlowEnabled(false)
                                                      .setFlowCount(count);

                                   }
                  ));
            }


            // Each customer's stats are written once all its count tasks settle; successfulAsList
            // does not fail on a failed task but yields null for it, and that stat is left out. The
            // value is the Base64 of the protobuf with expiry Long.MAX_VALUE. A write failure is
            // logged and does not fail this future.
            allFutures
               .add(Futures.transform(Futures.successfulAsList(statsTasks),
                                      statsResults -> {
                                         if (statsResults != null) {
                                            statsResults.stream().filter(Objects::nonNull).forEach(flowStatsBuilder::addStats);
                                         }
                                         try {
                                            // The get() blocks the pool thread until the write
                                            // finishes, so the future added to allFutures
                                            // completes only after the write attempt.
                                            this.configStore.getKeyValStore()
                                                            .set(cid,
                                                                 SaasKeyValKeys.getFlowStatsKey(cid),
                                                                 Base64.getEncoder().encodeToString(flowStatsBuilder.build().toByteArray()),
                                                                 Long.MAX_VALUE)
                                                            .get();
                                         } catch (Exception e) {
                                            logger.error("Failed to update flow stats for cid {}", cid, e);
                                         }
                                         return null;
                                      },
                                      this.pool));
         } catch (Exception e) {
            logger.error("Failed to compute or update flow stats cid {}", cid, e);
         }

      }
      try {
         // Waits for the write future of every customer that got one; if the wait throws, the
         // invalidation on the next line is skipped.
         Futures.allAsList(allFutures).get();
         // Runs only after every write future has completed.
         invalidateFlowStatCache();
      } catch (Exception e) {
         logger.error("Failed to update flow stats for some or all customers", e);
      }
   }

   /**
    * compute the total flow count for the customer in the entire model for the given set of data sources
    * @param flowEnabledDataSources Data sources to consider for the given customer Id
    */
   public int computeTenantFlowCount(final int cid, Iterable<ModelKey> flowEnabledDataSources)
      throws Exception {

      // No reporters gives 0 without running a query.
      if (NullOrEmpty.isTrue(flowEnabledDataSources)) {
         return UNSET_FLOW_COUNT;
      }
      // The set drops repeated keys, so a reporter passed twice appears once in the IN clause.
      Set<String> dsMks = new HashSet<>();
      for (ModelKey dsMk : flowEnabledDataSources) {
         dsMks.add(addSingleQuotes(dsMk.getKey()));
      }
      // Keys k1 and k2 give "flows where reporterEntity.reporter.modelKey in ('k1','k2')"; the
      // join order follows the HashSet.
      int flowCount = this.searchUtils.getSearchCountResult(cid,
                                                            String.format(FLOW_WHERE_REPORTERS_IN_QUERY,
                                                                          StringUtils.join(dsMks, COMMA)),
                                                            this.querySource);
      logger.info("# of Total flows {}", flowCount);
      return flowCount;
   }

   /**
    * compute and collect the flow stats of the customer
    * @param cid Customer id
    * @param flowEnabledDataSources Data sources to consider for the given customer Id
    * @return  Populated flow  stats for a customer.
    */
   public FlowStats computeFlowStats(final int cid, Iterable<ModelKey> flowEnabledDataSources)
      throws Exception {

      // With no data sources, the result keeps flowCount 0 and an empty map.
      FlowStats stats = new FlowStats();
      if (NullOrEmpty.isFalse(flowEnabledDataSources)) {
         Set<String> dsMks = new HashSet<>();
         for (ModelKey dsMk : flowEnabledDataSources) {
            // Quoted keys are collected for the single IN query after the loop, while each
            // reporter also gets its own EQ query on the next line.
            dsMks.add(addSingleQuotes(dsMk.getKey()));
            int flowCount = this.searchUtils.getSearchCountResult(cid,
                                                                  String.format(FLOW_WHERE_REPORTERS_EQ_QUERY,
                                                                                dsMk.getKey()),
                                                                  this.querySource);
            // A repeated key overwrites its earlier entry with the result of the same query.
            stats.flowCountByReporters.put(dsMk, flowCount);
            logger.info("Count of flows={} for data source={}", flowCount, dsMk.getKey());
         }

         // do search
         int flowCount = this.searchUtils.getSearchCountResult(cid,
                                                               String.format(FLOW_WHERE_REPORTERS_IN_QUERY,
                                                                             StringUtils.join(dsMks, COMMA)),
                                                               this.querySource);
         stats.flowCount = flowCount;
         logger.info("# of Total flows {}", flowCount);

      }
      return stats;
   }

   /**
    * Returns all the flow data sources for all vRNI proxy nodes and their tenant
    * data sources (collectors).
    *
    * @param cid Customer ID
    */
   public FlowReportersResult getFlowReportersByCollector(int cid, long ts)
      throws Exception {
      // A null proxy key makes getDataSources keep data sources of every proxy.
      return getFlowReporters(cid, null, ts);
   }

   /**
    * Identifies all the flow data sources for a vRNI proxy node and their tenant
    * data sources (collectors).
    *
    * @param cid         Customer ID
    * @param proxyNodeMk Vrni Proxy Node Model Key
    */
   public FlowReportersResult getFlowReportersForCollector(int cid, ModelKey proxyNodeMk, long ts)
      throws Exception {
      // Null is rejected here because getFlowReporters would treat it as all proxies.
      Preconditions.checkNotNull(proxyNodeMk);
      return getFlowReporters(cid, proxyNodeMk, ts);
   }

   /**
    * Returns flow count for the customer.
    *
    * @param cid Customer ID
    */
   public Integer getTenantFlowCount(int cid)
      throws Exception {
      // Delegated to FlowStatsReader; no search query is run here.
      return flowStatsReader.getTenantFlowCount(cid);
   }

   /**
    * Returns flow count of a registered flow reporter.
    *
    * @param cid      Customer ID
    * @param reporter Model key of the reporter
    */
   public Integer getReporterFlowCount(int cid, ModelKey reporter)
      throws Exception {
      // A null reporter fails at once with a NullPointerException carrying this message.
      Preconditions.checkNotNull(reporter, "Reporter can't be null");
      return flowStatsReader.getReporterFlowCount(cid, reporter);
   }

   /**
    * Lookup if a Flow Reporter is enabled or not.
    *
    * @param cid      Customer ID
    * @param reporter Model key of the reporter
    */
   public boolean isFlowReporterEnabled(int cid, ModelKey reporter)
      throws Exception {
      Preconditions.checkNotNull(reporter, "Reporter can't be null");
      return flowStatsReader.isReporterEnabled(cid, reporter);
   }

   @VisibleForTesting
   public void invalidateFlowStatCache() {
      // Called by computeAndUpdateFlowStats once all customers' write futures have completed.
      flowStatsReader.invalidateFlowStatCache();
   }

   private FlowReportersResult getFlowReporters(int cid, @Nullable ModelKey proxyNodeMk, long ts)
      throws Exception {
      // The session is built at ts, so data sources, proxies and reporter model keys are read as
      // of that time.
      ISession session = SessionFactory.getInstance().getInitTimeSession(this.configStore, this.dataModel, ts);
      SessionUtils sessionUtils = new SessionUtils(session);

      Set<DataSourceKey> dataSourceKeys = getDataSources(cid, session, proxyNodeMk);
      // With no data sources, an empty result is returned and no DP-status lookups are made.
      if (NullOrEmpty.isTrue(dataSourceKeys))
         return new FlowReportersResult();
      FlowReportersResult result = new FlowReportersResult();

      for (DataSourceKey dsKey : dataSourceKeys) {

         // First pass: for types other than flow and VeloCloud, the data source itself is the
         // reporter and is filed under its proxy when flow is enabled.
         if (!isFlowManagementOutOfScope(ObjectType.valueOf(dsKey.dataSource.getObjectType()))) {
            if (dsKey.isFlowEnabled) {
               result.reportersByProxy.put(dsKey.proxy, dsKey.dataSource);
            }
         }
         // A disabled data source of any type is marked here; flow and VeloCloud sources may be
         // added again in the second pass, and the set keeps one copy.
         if (!dsKey.isFlowEnabled) {
            result.flowDisabledReporters.add(dsKey.dataSource);
         }
      }

      // Without the default Layer 3 domain id, NetFlow reporter GUIDs can't be formed and the
      // whole second pass is skipped, so enabled flow and VeloCloud sources end up in none of the
      // result collections.
      Long defaultDomainOid = configStore.getObjectId(cid, Layer3Domain.DEFAULT_DOMAIN).get();
      if (defaultDomainOid != null) {
         //Note : reported time from dp is in sec
         int nowInSec = (int) (ts / 1000);
         for (DataSourceKey dsKey : dataSourceKeys) {
            // Second pass: only flow and VeloCloud data sources, whose reporters are read from DP
            // statuses.
            if (isFlowManagementOutOfScope(ObjectType.valueOf(dsKey.dataSource.getObjectType()))) {
               FlowDPStatuses dpStatuses = null;
               // VeloCloud (VCO) data source
               if (ObjectType.VELOCLOUD_DATA_SOURCE.getNumber() == dsKey.dataSource.getObjectType()) {
                  // VeloCloud statuses are keyed by the data source GUID together with the proxy
                  // IID; the other type uses the GUID alone.
                  dpStatuses = DPUtils.getFlowDPStatuses(cid,
                                                         configStore.getKeyValStore(),
                                                         SaasKeyValKeys.getDpStatusIdForVCO(
                                                            dsKey.dpId,
                                                            dsKey.proxyIID));
               } else {
                  dpStatuses = DPUtils.getFlowDPStatuses(cid,
                                                         configStore.getKeyValStore(),
                                                         dsKey.dpId);
               }

               // A missing or empty status record leaves the data source out of the disabled set;
               // only a record with statuses can mark it disabled at the end of this block.
               if (dpStatuses != null) {
                  if (dpStatuses.getStatusCount() == 0) {
                     continue;
                  }
                  boolean isActiveNetFlowReporterFound = false;

                  for (FlowDPStatuses.FlowDPStatus dpStatus : dpStatuses.getStatusList()) {
                     if (dpStatus.getReporterInfoCount() != 0) {
                        for (
                           FlowDPStatuses.FlowDPStatus.ReporterInfo reporterInfo : dpStatus.getReporterInfoList()) {
                           // Reporter entries without an IP or a last-reported time are ignored.
                           if (reporterInfo.hasReporterIp() && reporterInfo.hasLastReportedSec()) {
                              // VeloCloud reporters resolve to an edge through an association
                              // entity, and this branch does not check the data source's
                              // isFlowEnabled flag.
                              if (reporterInfo.getType() == FlowSourceType.VELO_CLOUD) {
                                 // Taken from the per-customer cache; it is empty when zero or
                                 // several enterprises exist, and then the entry is skipped.
                                 String enterpriseGuid = getSDWanEnterprise(cid, ts);
                                 if (NullOrEmpty.isTrue(enterpriseGuid)) {
                                    continue;
                                 }
                                 // The association GUID joins the enterprise GUID with the lower
                                 // 24 bits of the reporter IP as given by ByteUtils, and the
                                 // lookup uses the current clock time rather than ts.
                                 VeloCloudEdgeObservationDomainIdAssociationEntity idAssociationEntity =
                                       ConfigStoreUtils.retrieveCanonicalObjectByGuid(cid,
                                                                                      configStore,
                                                                                      GuidUtils.getVeloCloudEdgeObservationIdAssociationGuid(
                                                                                         enterpriseGuid,
                                                                                         (int) ByteUtils.extractNumberOfLowerBits(
                                                                                            reporterInfo.getReporterIp(),
                                                                                            24)),
                                                                                      VeloCloudEdgeObservationDomainIdAssociationEntity.ENTITY_TYPE,
                                                                                      VeloCloudEdgeObservationDomainIdAssociationEntity.class,
                                                                                      Clock.instance().getCurrentTimeMillis())
                                       .orNull();
                                 if (idAssociationEntity != null && !NullOrEmpty.isTrue(
                                    idAssociationEntity.getAssociatedEntities())) {
                                    // Only the first associated entity is used as the edge.
                                    ModelKey edgeMk = idAssociationEntity.getAssociatedEntities()
                                                                         .iterator()
                                                                         .next()
                                                                         .getModelKey();
                                    // Fresh edges are filed under both the proxy and the data
                                    // source; stale ones go to the disabled set.
                                    if ((nowInSec - reporterInfo.getLastReportedSec()) <=
                                        STALE_TIME_SEC) {
                                       result.reportersByProxy.put(dsKey.proxy, edgeMk);
                                       result.reportersByDataSource.put(dsKey.dataSource, edgeMk);
                                       isActiveNetFlowReporterFound = true;
                                    } else {
                                       result.flowDisabledReporters.add(edgeMk);
                                    }
                                 }
                              } else {
                                 // The reporter IP int becomes a /32 address, which is combined
                                 // with the default domain id into the NetFlow reporter GUID and
                                 // resolved in the session at ts.
                                 ModelKey netFlowReporterMk = sessionUtils.getModelKey(cid,
                                                                                       GuidUtils.getNetFlowReporterGuid(
                                                                                          IpAddress.create(
                                                                                             IpAddressUtils.intToIp(
                                                                                                reporterInfo.getReporterIp()),
                                                                                             32),
                                                                                          defaultDomainOid),
                                                                                       ObjectType.NET_FLOW_REPORTER);
                                 // Reporters with no model key in the session are ignored
                                 // entirely.
                                 if (netFlowReporterMk != null) {
                                    // Unlike the VeloCloud branch, a disabled data source sends
                                    // even freshly reporting reporters to the disabled set.
                                    if (dsKey.isFlowEnabled && (nowInSec
                                        - reporterInfo.getLastReportedSec()) <= STALE_TIME_SEC) {
                                       result.reportersByProxy.put(dsKey.proxy, netFlowReporterMk);
                                       result.reportersByDataSource.put(dsKey.dataSource,
                                                                        netFlowReporterMk);
                                       isActiveNetFlowReporterFound = true;
                                    } else {
                                       result.flowDisabledReporters.add(netFlowReporterMk);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // If none of its reporters was active, the data source itself is also marked
                  // disabled, for example a flow source whose only reporter last reported 2,000
                  // seconds ago.
                  if (!isActiveNetFlowReporterFound) {
                     result.flowDisabledReporters.add(dsKey.dataSource);
                  }
               }

            }
         }
      }
      return result;
   }

   /**
    * True only for the two types whose flows belong to reporters discovered from DP statuses
    * rather than to the data source; both passes of getFlowReporters branch on it.
    */
   private boolean isFlowManagementOutOfScope(ObjectType dataSourceObjectType) {
      switch (dataSourceObjectType) {
         case FLOW_DATA_SOURCE:
         case VELOCLOUD_DATA_SOURCE:
            return true;
         default:
            return false;
      }
   }

   private Set<DataSourceKey> getDataSources(int cid, ISession session, @Nullable ModelKey proxyNodeMk)
      throws Exception {
      // A concurrent set because pool tasks add to it in parallel; DataSourceKey compares only the
      // data source key, so each data source is kept once.
      final Set<DataSourceKey> flowDataSources = Sets.newConcurrentHashSet();
      final List<ListenableFuture<?>> tasks = new ArrayList<>();
      // Listing keys runs type by type on the calling thread; only the loading of each data source
      // runs in parallel.
      for (ObjectType dsOT : DATA_SOURCE_FLOWS) {
         Iterable<ModelKey> dsMks = session.getAllModelKeys(cid,
                                                            dsOT,
                                                            BaseCoreEntity.PropertyName._canonical.name()).get();

         if (NullOrEmpty.isFalse(dsMks)) {
            for (ModelKey dsMk : dsMks) {
               // A failure while loading one data source is logged and drops only that data
               // source.
               tasks.add(pool.submit(() -> {
                  try {
                     BaseDataSource ds = (BaseDataSource) session.get(dsMk,
                                                                      BaseCoreEntity.PropertyName._canonical.name())
                                                                 .get();
                     // Kept only if it has a proxy node, that proxy matches proxyNodeMk when one
                     // is given, and the proxy node itself loads; the proxy IID is needed later
                     // for VeloCloud status keys.
                     if (ds != null &&
                         ds.getProxyNode() != null &&
                         (proxyNodeMk == null ||
                          ds.getProxyNode().getModelKey().equals(proxyNodeMk))) {
                        ProxyNode proxyNode = (ProxyNode) session.get(ds.getProxyNode().getModelKey(),
                                                          BaseCoreEntity.PropertyName._canonical.name()).get();
                        if (proxyNode != null) {
                           // The data source's object GUID is stored as dpId and used as the
                           // DP-status key.
                           flowDataSources.add(new DataSourceKey(ds.getProxyNode().getModelKey(),
                                                                 dsMk,
                                                                 ds.getObjectGuid(),
                                                                 isFlowEnabled(ds),
                                                                 proxyNode.getIid()));
                        }
                     }
                  } catch (Exception e) {
                     logger.error("Error in processing data source {}", dsMk, e);
                  }
               }));
            }
         }

      }
      // Waits for every task without failing on errors, so the set is complete once this returns.
      Futures.successfulAsList(tasks).get();
      return flowDataSources;
   }

   /**
    * A null or disabled data source is never flow-enabled; otherwise each type reads its own flag,
    * for example NSX-T uses the DFW IPFIX flag, while flow and VeloCloud sources count as enabled.
    */
   private boolean isFlowEnabled(BaseDataSource ds) {
      if (ds != null && ds.getEnabled()) {
         if (ds instanceof FlowDataSource) {
            return true;
         } else if (ds instanceof VCenterDataSource) {
            return ((VCenterDataSource) ds).isIpfixEnabled();
         } else if (ds instanceof NSXVManagerDataSource) {
            return ((NSXVManagerDataSource ) ds).isIpfixEnabled();
         } else if (ds instanceof NSXTManagerDataSource) {
            return ((NSXTManagerDataSource ) ds).isDfwIpfixEnabled();
         } else if (ds instanceof AWSDataSource) {
            return ((AWSDataSource ) ds).isFlowEnabled();
         } else if (ds instanceof AzureDataSource) {
            return ((AzureDataSource ) ds).isFlowEnabled();
         } else if (ds instanceof PolicyManagerDataSource) {
            return ((PolicyManagerDataSource) ds).isIpfixEnabled();
         } else if (ds instanceof VeloCloudDataSource) {
            logger.info("returning flow enabled default by velocloud data source");
            return true;
         } else {
            // An unknown subclass logs an error and falls through to false.
            logger.error("Flow Data source is not supported yet {}", ds.getModelKey());
         }
      }
      return false;
   }

   /**
    * For example, abc becomes 'abc', ready for the IN clause.
    */
   private static String addSingleQuotes(String s) {
      return SINGLE_QUOTE + s + SINGLE_QUOTE;
   }

   /**
    * Sorts the object's GUIDs and returns the smallest, so the same one is picked each time when
    * several exist; returns null when there are none.
    */
   private String guid(final ModelKey mk) throws Exception {
      final List<String> guids = configStore.getObjectGUIDForId(mk.getCustomerId(), mk.getObjectId(), true).get();
      if (NullOrEmpty.isTrue(guids)) {
         return null;
      } else {
         guids.sort(Comparator.naturalOrder());
         return guids.get(0);
      }
   }

   private String getSDWanEnterprise(int cid, long ts) {
      // Caches the enterprise GUID per customer for the life of this service, including empty
      // results, so a missing lookup is not retried. A failed lookup returns null, which caches
      // nothing, so the next call tries again. The first successful ts seen for a customer decides
      // the cached value, and orElse(null) turns "no enterprise" into null for callers.
      return Objects.requireNonNullElse(sdwanEnterpriseGuidByCid.computeIfAbsent(cid, customerId -> {
         try {
            // 1202: SD-WAN enterprise object type
            final Iterable<ModelKey.WithTime> vcDsMks =
               ConfigStoreUtils.retrieveAllIdsAt(configStore,
                                                 BaseCoreEntity.PropertyName._canonical.name(),
                                                 1202,
                                                 ts,
                                                 customerId)
                               .get();
            // Only a single enterprise is usable: zero or more than one gives an empty Optional.
            if (NullOrEmpty.isTrue(vcDsMks) || Iterables.size(vcDsMks) > 1) {
               return Optional.empty();
            }
            // The GUID of that one enterprise object comes from guid(), which can return null;
            // null is handled on the next line.
            final String enterpriseGuid = guid(vcDsMks.iterator().next().getModelKey());
            if (NullOrEmpty.isTrue(enterpriseGuid)) {
               return Optional.empty();
            }
            return Optional.of(enterpriseGuid);
         } catch (Exception e) {
            logger.error("Error fetching sdwan enterprise for customer {} at ts {}", customerId, ts);
         }
         return null;
      }), Optional.<String>empty()).orElse(null);
   }

   /**
    * One data source found for a proxy, with the values the second pass of getFlowReporters needs;
    * equality and hash use only the data source key, so the set in getDataSources keeps one entry
    * per data source.
    */
   private static class DataSourceKey {
      private final ModelKey proxy;
      private final ModelKey dataSource;
      /**
       * The data source's object GUID, used as the key for its DP statuses.
       */
      private final String dpId;
      private final boolean isFlowEnabled;
      /**
       * IID of the loaded proxy node, combined with dpId only for VeloCloud status keys.
       */
      private final String proxyIID;

      private DataSourceKey(ModelKey proxy,
                            ModelKey dataSource,
                            String dpId,
                            boolean isFlowEnabled,
                            String proxyIID) {
         this.proxy = proxy;
         this.dataSource = dataSource;
         this.dpId = dpId;
         this.isFlowEnabled = isFlowEnabled;
         this.proxyIID = proxyIID;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         DataSourceKey that = (DataSourceKey) o;
         return Objects.equals(dataSource, that.dataSource);
      }

      @Override
      public int hashCode() {
         return Objects.hash(dataSource);
      }

      @Override
      public String toString() {
         return "DataSourceKey{" +
                "proxy=" +
                proxy +
                ", dataSource=" +
                dataSource +
                ", dpId='" +
                dpId +
                '\'' +
                ", isFlowEnabled=" +
                isFlowEnabled +
                ", proxyIID=" +
                proxyIID +
                '}';
      }
   }

   /**
    * Output of getFlowReporters: active reporters per proxy, the discovered reporters per flow or
    * VeloCloud data source, and the flow-disabled keys; HashMultimap keeps each proxy-reporter
    * pair once.
    */
   public static class FlowReportersResult {
      public final Multimap<ModelKey, ModelKey> reportersByProxy = HashMultimap.create();
      public final Multimap<ModelKey, ModelKey> reportersByDataSource = HashMultimap.create();
      public final Set<ModelKey> flowDisabledReporters = new HashSet<>();
   }


   /**
    * Result of computeFlowStats: the tenant total from one IN query, plus each reporter's own
    * EQ-query count.
    */
   public static class FlowStats {
      public int flowCount = UNSET_FLOW_COUNT;
      public Map<ModelKey, Integer> flowCountByReporters = new HashMap<>();
   }

}
