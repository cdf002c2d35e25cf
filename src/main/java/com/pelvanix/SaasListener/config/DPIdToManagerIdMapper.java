/*
 * Finds the model key of the manager object that owns a data provider. For Cisco ACI the key is
 * read directly from the dpMgrRef setting. For every other source, getManagerMK derives a manager
 * id from the data provider id through getManagerId, and for Kubernetes, OpenShift, PKS and
 * VeloCloud it rebuilds that id from connection settings. It then looks the id up in the config
 * store and joins the found object id with the manager type into a ModelKey.
 */
package com.pelvanix.SaasListener.config;

import com.pelvanix.SaasListener.config.utils.DPConnectionConfigUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dataproviders.core.common.impl.dataprovider.utils.configutils.DPConfigTemplateLoader;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.saasrpc.interfaces.DataSourceConfiguration;
import com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum;
import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DPIdToManagerIdMapper {
    private static final Logger logger = LoggerFactory.getLogger(DPIdToManagerIdMapper.class);

    public static String getManagerMK(ConfigStore configStore, int customerId,
                                final DataSourceConfiguration dsConfig, String dpId) throws Exception {
        String managerMk = null;
        String managerId;

	if (SupportedDataSourceEnum.CISCOACI.equals(dsConfig.getDataSource())){
            managerMk = DPConnectionConfigUtils.getValue(dsConfig, "dpMgrRef");
        }
	else
        {
	    ObjectType managerType = DPConfigTemplateLoader.getManagerType(dsConfig.getDataSource().name());
	    managerId = getManagerId(dsConfig.getDataSource(), dpId);
	    // in order to allow clusters with same name for diff installation, use
	    // api server hostname/ip and cluster name to generate manager id
	    if (SupportedDataSourceEnum.KUBERNETES.equals(dsConfig.getDataSource())||
                SupportedDataSourceEnum.OPENSHIFT.equals(dsConfig.getDataSource())) {
                String k8sManagerId =  DPConnectionConfigUtils.getValue(dsConfig, "nsxtManager");
                String hostName = CommonUtils.extractHostname(k8sManagerId);
                String clusterName = DPConnectionConfigUtils.getValue(dsConfig, "clusterAPIServer");
                managerId = VMwareModelUtils.getObjectGuid(clusterName, hostName);
	    } else if (SupportedDataSourceEnum.PKS.equals(dsConfig.getDataSource())) {
            String pksManagerId =  DPConnectionConfigUtils.getValue(dsConfig, "nsxtManager");
            String host = DPConnectionConfigUtils.getValue(dsConfig, "HOST");
			// Extract hostname from URL format, if hostname has protocol and port info in it.
            String pksUrl = CommonUtils.extractHostname(host);
            logger.info("PKS info {} and ManagerId {}", pksUrl, pksManagerId);
            managerId = VMwareModelUtils.getObjectGuid(pksUrl, pksManagerId);

        } else if (SupportedDataSourceEnum.VELOCLOUD.equals(dsConfig.getDataSource())) {
            managerId = GuidUtils.getVeloCloudEntityGuid(CommonUtils.extractHostname(managerId), managerId, ObjectType.VELOCLOUD_MANAGER);

        }

        // A null object id means the store has no manager with this id for the customer; the
        // method logs and returns null instead of throwing, so callers must check for null.
        Long mgrObjId = configStore.getObjectId(customerId, managerId).get();

        if (mgrObjId == null) {
            logger.error("Could not get manager object id for customerId: {}, dpId: {}, mgrType: {}, mgrId: {}",
                    customerId, dpId, managerType, managerId);
            return null;
        }
		managerMk = ModelKey.create(customerId, managerType.getNumber(), mgrObjId).getKey();
	}

        return managerMk;
    }

    /**
     * Data provider ids have the form NAME_rest, where NAME is the enum name of dataSourceType;
     * AWS ids are used whole, and every other case drops that prefix first.
     */
    public static String getManagerId(SupportedDataSourceEnum dataSourceType, String dpId) {
        switch(dataSourceType) {
            case AWS:
                return dpId;
            case AZURE:
                return stripDataSourceType(dataSourceType, dpId);
            case FORTINET:
            case CHECKPOINT:
            case PAN: {
                String ip = stripDataSourceType(dataSourceType, dpId);
                return new GenericGuid(ip, ip).getGuid();
            }
            case GENERICSWITCH: {
                String subTypeAndHost = stripDataSourceType(dataSourceType, dpId);
                // Only the second underscore-separated part is returned: GENERICSWITCH_sub_host1
                // gives host1; a remainder without an underscore makes parts[1] throw
                // ArrayIndexOutOfBoundsException, and a host containing an underscore is cut at
                // it.
                String[] parts = subTypeAndHost.split("_");
                return parts[1];
            }
            default:
                return CommonUtils.extractHostname(stripDataSourceType(dataSourceType, dpId));
        }
    }

    private static String stripDataSourceType(SupportedDataSourceEnum dataSourceType, String dpId) {
        // Cuts the enum name plus one separator character without checking that they match: AZURE
        // with AZURE_sub1 is substring(6), giving sub1; a shorter dpId throws
        // StringIndexOutOfBoundsException.
        return dpId.substring(dataSourceType.name().length() + "_".length());
    }
}
