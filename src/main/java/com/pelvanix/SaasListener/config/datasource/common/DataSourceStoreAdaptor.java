/*
 * Stores, reads and deletes a customer's data-source configurations. It translates between the
 * RPC-level DataSourceConfiguration and the BaseDataSource entity kept in the ConfigStore under
 * the canonical property. Each operation first picks a converter: a save chooses it from the
 * SupportedDataSourceEnum plus the DS_SUB_TYPE value, and a read or delete works from the object
 * type parsed out of the dpId. Saves and deletes also update the proxy node's collector membership
 * through NodeStorageAdaptor, then publish a change event. Save and delete are synchronized on the
 * adaptor instance, and reading a flow data source can itself trigger a save when the proxy node's
 * address has changed.
 */
package com.pelvanix.SaasListener.config.datasource.common;

import com.google.common.base.Optional;
import com.pelvanix.SaasListener.config.datasource.aci.CiscoACIDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.aws.AWSDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.cloud.AzureDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.cmdb.servicenow.SnowDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.firewall.CheckpointFirewallDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.firewall.FortinetDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.firewall.PanFirewallDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.flow.FlowDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.hcx.HCXDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.hp.HPOneViewManagerDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.hp.HPVCManagerDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.infobloxdns.InfobloxDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.kubernetes.KubernetesDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.loginsight.LogInsightDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.netopa.NetOpaDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.nsxt.NSXTDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.nsxv.NSXControllerDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.nsxv.NSXEdgeDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.nsxv.NSXVDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.pks.PKSDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.policymanager.PolicyManagerDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.AristaDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.BrocadeSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.CiscoSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.DellSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.F5BigipDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.HPEDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.HuaweiDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.JuniperSwitchDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.MellanoxDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.switches.UANIDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.ucs.CiscoUCSFIDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.ucs.UCSManagerDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.vcenter.VCenterDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.datasource.velocloud.VeloCloudDataSourceConfigConverter;
import com.pelvanix.SaasListener.config.infra.CustomerIdService;
import com.pelvanix.SaasListener.config.infra.InfraChangeEventsPublisher;
import com.pelvanix.SaasListener.config.infra.NodeStorageAdaptor;
import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.DataSourceConfigurationHelper;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.datasource.core.BaseDataSource;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only injected collaborators and a logger, so locking on this instance serializes calls
 * into the shared store and collector rather than protecting per-call state.
 */
public class DataSourceStoreAdaptor implements IDataSourceStoreAdaptor{
	/**
	 * Passed, together with the two id services, into every converter that getConverter builds,
	 * and used directly for store, retrieve and delete calls.
	 */
	private ConfigStore configStore;
	private CustomerIdService customerIdService;
	private NodeIdService nodeIdService;

	/**
	 * Tracks which data sources each proxy node collects. It is updated on save and delete, and it
	 * is also read to fix up the flow host on the read path.
	 */
	private NodeStorageAdaptor nodeStorageAdaptor;
	/**
	 * Used only by processChangeEvent, which runs at the end of every save and delete that gets
	 * that far.
	 */
	private InfraChangeEventsPublisher publisher;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public DataSourceStoreAdaptor(ConfigStore configStore,
			CustomerIdService customerIdService,
			NodeIdService nodeIdService,
			NodeStorageAdaptor nodeStorageAdaptor,
			InfraChangeEventsPublisher publisher) {
		this.configStore = configStore;
		this.customerIdService = customerIdService;
		this.nodeIdService = nodeIdService;
		this.nodeStorageAdaptor = nodeStorageAdaptor;
		this.publisher = publisher;
	}

	/**
	 * Converts dsConfig to an entity and stores it as the canonical property at the given time. It
	 * then links the entity's model key to the proxy node named in that entity and publishes a
	 * change event. Because exceptions propagate, a failure at any step skips the steps after it.
	 */
	@Override
	public synchronized void saveDataSource(int cid, DataSourceConfiguration dsConfig, long time) throws Exception {
		logger.info("saveDataSource ds {}", DataSourceConfigurationHelper.sanitizeForLog(dsConfig));
		SupportedDataSourceEnum supportedDataSourceEnum = dsConfig.getDataSource();
		// Read for every data source, but only the GENERICSWITCH case consults it; for all other
		// types its value is ignored.
		String dsSubType = DPConnectionConfigUtils.getDPValue(dsConfig, "DS_SUB_TYPE");
		DataSourceConfigConverter converter = getConverter(supportedDataSourceEnum, dsSubType);

		BaseDataSource dataSource = converter.toDataSourceEntity(cid, dsConfig);
		// Taken from the converted entity, so the collector link uses whatever proxy node the
		// converter produced from dsConfig.
		Reference nodeRef = dataSource.getProxyNode();

		// Persisted before the collector update, so an exception here leaves collector membership
		// unchanged and publishes no event.
		ConfigStoreUtils.store(cid, configStore, dataSource, BaseCoreEntity.PropertyName._canonical.name(), time, true);
		
		ModelKey modelKey = dataSource.getModelKey();
		// Uses the same timestamp as the store, so the entity and its collector link share one
		// point in time.
		nodeStorageAdaptor.addDSToCollector(nodeRef, modelKey, time);
		processChangeEvent();
	}

	/**
	 * Splits dpId into object type and entity type, loads the canonical entity at that time, and
	 * converts it back using the converter for that object type. Returns null when nothing is
	 * stored for dpId. The method is not synchronized itself, but its entity lookup is, and the
	 * flow fix-up below re-enters saveDataSource.
	 */
	@Override
	public DataSourceConfiguration getDataSource(int cid, String dpId, long time) throws Exception {
		Pair<ObjectType, String> oeType = ModelUtils.getObjectTypeEntityTypePair(dpId);
		ObjectType objectType = oeType.getLeft();
		BaseDataSource baseDataSource = getBaseDataSource(cid, dpId, oeType.getRight(), time);

		if (null == baseDataSource) {
			return null;
		}

		DataSourceConfigConverter converter = getConverter(objectType);
		DataSourceConfiguration dsConfig = converter.fromDataSourceEntity(cid, baseDataSource);
		
		// In case collector IP changes, fix up the DP host address
		if(ObjectType.FLOW_DATA_SOURCE == objectType) {
			// Any failure in the fix-up is caught and logged, including a node lookup that throws
			// or returns no node; the converted configuration is still returned.
			try {
				ModelKey proxyMk = baseDataSource.getProxyNode().getModelKey();
				InfraNode node = nodeStorageAdaptor.getInfraNode(proxyMk, time);
				
				if(!node.getIpAddresses().isEmpty()) {
					// Only the first address in the node's collection order is compared. For
					// example, if the first address is A and HOST holds B, HOST becomes A and the
					// data source is saved again.
					String ip = node.getIpAddresses().iterator().next().getIpAddress();
					String host = DPConnectionConfigUtils.getDPValue(dsConfig, "HOST");
					
					if(!ip.equals(host)) {
						// HOST is changed in dsConfig before the save, so the returned object
						// carries the new address even if the save then throws and the error is
						// only logged.
						DPConnectionConfigUtils.setDPValue(dsConfig, "HOST", ip, true);
						// Runs the full save path at the caller's time: the entity is rewritten,
						// the collector link is added again and a change event is published.
						saveDataSource(cid, dsConfig, time);
					}
				}
			} catch(Exception e) {
				logger.error("unable to determine proxy ip ", e);
			}
		}

		return dsConfig;
	}
	
	/**
	 * Returns quietly, with no change event, when no canonical entity exists for dpId. Otherwise
	 * it deletes the canonical property, removes the model key from the proxy node's collector,
	 * deletes the denormalized property and publishes an event, in that order. An exception at any
	 * step stops the later ones.
	 */
	@Override
	public synchronized void deleteDataSource(int cid, String dpId, long time) throws Exception {
		Pair<ObjectType, String> oeType = ModelUtils.getObjectTypeEntityTypePair(dpId);

		BaseDataSource baseDataSource = getBaseDataSource(cid, dpId, oeType.getRight(), time);
		if (null == baseDataSource) {
			return;
		}
		
		ModelKey modelKey = baseDataSource.getModelKey();
		Reference nodeRef = baseDataSource.getProxyNode();
		
		logger.info("delete DS -> mk: {}", modelKey);
		ConfigStoreUtils.delete(cid, configStore, modelKey, BaseCoreEntity.PropertyName._canonical.name(), time, true);
		nodeStorageAdaptor.removeFromCollector(nodeRef, modelKey, time);
		ConfigStoreUtils.delete(cid, configStore, modelKey, BaseCoreEntity.PropertyName._denorm.name(), time, true);
		processChangeEvent();
	}


	/**
	 * Reads dpId with the given entity type from the canonical property at that time and unwraps
	 * the Guava Optional, mapping absent to null, which both callers test for. It shares the
	 * monitor used by save and delete; Java monitors are reentrant, so the call from
	 * deleteDataSource does not block.
	 */
	private synchronized BaseDataSource getBaseDataSource(final int cid, final String dpId, final String entityType,
			final long time) throws Exception {
		Optional<BaseDataSource> baseDataSourceOptional = ConfigStoreUtils.retrieveObject(cid, configStore, dpId, entityType,
				BaseCoreEntity.PropertyName._canonical.name(), BaseDataSource.class, time);

		if (baseDataSourceOptional.isPresent()) {
			return  baseDataSourceOptional.get();
		} else {
			return null;
		}
	}

	/**
	 * Read-path mapping from a stored entity's object type to a newly built converter; nothing is
	 * cached between calls. Several enum values on the save path collapse to one object type here.
	 * For example, FLOWVDS, FLOWPHYSICAL and FLOWAWS all come back through FLOW_DATA_SOURCE to the
	 * same flow converter.
	 */
	private DataSourceConfigConverter getConverter(ObjectType objectType) {
		DataSourceConfigConverter converter = null;
		switch (objectType) {
			case VCENTER_DATA_SOURCE:
				converter = new VCenterDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case FLOW_DATA_SOURCE:
				converter = new FlowDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case NSXV_DATA_SOURCE:
				converter = new NSXVDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case NSXT_DATA_SOURCE:
				converter = new NSXTDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case NSX_CONTROLLER_DATA_SOURCE:
				converter = new NSXControllerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case NSX_EDGE_DATA_SOURCE:
				converter = new NSXEdgeDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case CISCO_SWITCH_DATA_SOURCE:
				converter = new CiscoSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case ARISTA_SWITCH_DATA_SOURCE:
				converter = new AristaDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case BROCADE_SWITCH_DATA_SOURCE:
				converter = new BrocadeSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case DELL_SWITCH_DATA_SOURCE:
				converter = new DellSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case JUNIPER_SWITCH_DATA_SOURCE:
				converter = new JuniperSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case HPVC_MANAGER_DATA_SOURCE:
				converter = new HPVCManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case HP_ONEVIEW_MANAGER_DATA_SOURCE:
				converter = new HPOneViewManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case UCS_MANAGER_DATA_SOURCE:
				converter = new UCSManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case CISCO_UCSFI_DATA_SOURCE:
				converter = new CiscoUCSFIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case PAN_DATA_SOURCE:
				converter = new PanFirewallDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case AWS_DATA_SOURCE:
				converter = new AWSDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case AZURE_DATA_SOURCE:
				converter = new AzureDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case CHECKPOINT_DATA_SOURCE:
				converter = new CheckpointFirewallDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case INFOBLOXDNS_DATA_SOURCE:
				converter = new InfobloxDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case LOG_INSIGHT_DATA_SOURCE:
				converter = new LogInsightDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case POLICY_MGR_DATA_SOURCE:
				converter = new PolicyManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case CISCO_ACI_DATA_SOURCE:
				converter = new CiscoACIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case F5_BIGIP_DATA_SOURCE:
				converter = new F5BigipDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case HUAWEI_DATA_SOURCE:
				converter = new HuaweiDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case MELLANOX_DATA_SOURCE:
				converter = new MellanoxDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case HPE_DATA_SOURCE:
				converter = new HPEDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case UANI_DATA_SOURCE:
				converter = new UANIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case VELOCLOUD_DATA_SOURCE:
				converter = new VeloCloudDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case KUBERNETES_DATA_SOURCE:
				converter = new KubernetesDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case SERVICE_NOW_DATA_SOURCE:
				converter = new SnowDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;	
			case NETOPA_DATA_SOURCE:
				converter = new NetOpaDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case PKS_DATA_SOURCE:
				converter = new PKSDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				break;
			case FORTINET_DATA_SOURCE:
				converter = new FortinetDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
                break;
			case HCX_DATA_SOURCE:
				converter = new HCXDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
                break;
			// Only logs; the null converter is then returned to the caller.
			default:
				logger.error("No Converter found for object type {}", objectType);
		}

		return converter;
	}

	/**
	 * Save-path mapping from the RPC data-source enum to a newly built converter. Several enum
	 * values share one converter: the eight CISCO switch values listed all yield the Cisco switch
	 * converter, and KUBERNETES and OPENSHIFT both yield the Kubernetes converter. Only the
	 * GENERICSWITCH case reads ds_sub_type.
	 */
	private DataSourceConfigConverter getConverter(SupportedDataSourceEnum supportedDataSourceEnum, String ds_sub_type) {
		DataSourceConfigConverter converter = null;
		switch (supportedDataSourceEnum) {
		case VCENTER:
			converter = new VCenterDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		// All three flow variants share one converter, which the read path selects through
		// FLOW_DATA_SOURCE.
		case FLOWVDS:
		case FLOWPHYSICAL:
		case FLOWAWS:
			converter = new FlowDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case NSX:
			converter = new NSXVDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case NSXT:
			converter = new NSXTDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case NSXCONTROLLER:
			converter = new NSXControllerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case EDGE:
			converter = new NSXEdgeDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case CISCOCATALYST4500:
		case CISCOCATALYST6500:
		case CISCOCATALYST3750:
		case CISCON3K:
		case CISCON5K:
		case CISCON6K:
		case CISCON7K:
		case CISCON9K:
			converter = new CiscoSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case  ARISTASWITCH:
			converter = new AristaDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case  BROCADESWITCH:
			converter = new BrocadeSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case  JUNIPERSWITCH:
			converter = new JuniperSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case HPVIRTUALCONNECT:
			converter = new HPVCManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		// The four FORCE10 values and DELLSWITCH all use the Dell converter.
		case FORCE10MXL10:
		case FORCE10S3K:
		case FORCE10S4K:
		case FORCE10S6K:
		case DELLSWITCH:
			converter = new DellSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case HPONEVIEW:
			converter = new HPOneViewManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case CISCOUCS:
			converter = new UCSManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case CISCOUCSFI:
			converter = new CiscoUCSFIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case PAN:
			converter = new PanFirewallDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case AWS:
			converter = new AWSDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case AZURE:
		    converter = new AzureDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
		    break;
		case CHECKPOINT:
			converter = new CheckpointFirewallDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case GENERICSWITCH:
			// For generic switches, the sub-type decides the converter: MLX maps to Brocade,
			// CISCOASA and CISCOASRISR to Cisco, and DELLOS10 to Dell. An empty sub-type, or
			// one matching none of these, leaves the converter null.
			if (NullOrEmpty.isFalse(ds_sub_type)) {
				// Matching ignores case, so "mlx" and "MLX" both select Brocade. BIGIP, HPE,
				// HUAWEI, UANI and MELLANOX each select their own converter in the same way.
				if ("MLX".equalsIgnoreCase(ds_sub_type))
				{
					converter = new BrocadeSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("BIGIP".equalsIgnoreCase(ds_sub_type))
				{
					converter = new F5BigipDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("HPE".equalsIgnoreCase(ds_sub_type))
				{
					converter = new HPEDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("HUAWEI".equalsIgnoreCase(ds_sub_type))
				{
					converter = new HuaweiDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("UANI".equalsIgnoreCase(ds_sub_type))
				{
					converter = new UANIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("CISCOASA".equalsIgnoreCase(ds_sub_type))
				{
					converter = new CiscoSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("DELLOS10".equalsIgnoreCase(ds_sub_type))

				{
					converter = new DellSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("MELLANOX".equalsIgnoreCase(ds_sub_type))
				{
					converter = new MellanoxDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
				else if ("CISCOASRISR".equalsIgnoreCase(ds_sub_type)) {
					converter = new CiscoSwitchDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
				}
			}
			// A GENERICSWITCH whose sub-type matches nothing leaves here without any log message,
			// unlike the default branch.
			break;
		case INFOBLOXDNS:
			converter = new InfobloxDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case LOGINSIGHT:
			converter = new LogInsightDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case POLICYMANAGER:
			converter = new PolicyManagerDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case CISCOACI:
			converter = new CiscoACIDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case VELOCLOUD:
			converter = new VeloCloudDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case KUBERNETES:
		case OPENSHIFT:
			converter = new KubernetesDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case PKS:
			converter = new PKSDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case SERVICENOW:
			converter = new SnowDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case FORTINET:
			converter = new FortinetDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case NETOPA:
			converter = new NetOpaDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
			break;
		case HCX:
			converter = new HCXDataSourceConfigConverter(configStore, customerIdService, nodeIdService);
            break;
		// Logs and returns null for any enum value that has no case above.
		default:
			logger.error("No Converter found for dataSource {}", supportedDataSourceEnum);
		}

		return converter;
	}

	/**
	 * Derives only the object type from dpId and delegates to the model-layer
	 * ModelUtils.getModelKey, which is a different class from the ModelUtils imported here. Being
	 * static, it uses the configStore passed in rather than the adaptor's own.
	 */
	public static ModelKey modelKeyFromDpId(
			@Nonnull int customerId,
			@Nonnull String dpId,
			@Nonnull ConfigStore configStore) throws Exception{
		ObjectType objectType = ModelUtils.getObjectTypeEntityTypePair(dpId).getLeft();
		return com.pelvanix.model.utils.ModelUtils.getModelKey(customerId, dpId, objectType, configStore);
	}

	/**
	 * Called at the end of each save and delete; it is public, so it can also be invoked outside
	 * those paths.
	 */
	public void processChangeEvent() {
		publisher.publishChangeSDMs();
	}

}
