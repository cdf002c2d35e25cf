/*
 * Decides which customer id node-level config belongs to. For proxy nodes outside on-prem
 * deployments, it is the proxy owner read from the key-value store; in every other case, it is the
 * super tenant id. On prem, the super tenant is the smallest active non-system customer id,
 * computed by init during construction and recomputed on later calls while it is still 0. Other
 * deployments take the super tenant id from CommonUtils.
 */
package com.pelvanix.SaasListener.config.infra;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.SaasListener.SaasUtilities;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.arkin.licensing.data.CustomerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerIdService {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private SaasUtilities saasUtilities;
    private ConfigStore configStore;


    /**
     * Set by init; it decides both the super tenant source and whether proxy lookups happen.
     */
    private DeploymentType deploymentType;
    //super tenant id on prem: the first non-system customer
    private int onPremSuperTenantId;

    public CustomerIdService(ConfigStore configStore, SaasUtilities saasUtilities) {
        this.configStore = configStore;
        this.saasUtilities = saasUtilities;
        init();
    }

    private void init() {
        deploymentType = CommonUtils.getDeploymentType();

        // Outside on-prem deployments, onPremSuperTenantId stays 0 and is never read.
        if (deploymentType == DeploymentType.onprem) {
            // pick the smallest active customer id that is not a system cid
            Iterable<Integer> customerIds;
            try {
                // get() waits for the store's result; any failure is rethrown unchecked, so a
                // failure during construction makes the constructor throw.
                customerIds = configStore.getCustomerStore().listAllCustomers(CustomerState.ACTIVE).get();
                logger.info("all customerids :{}",customerIds);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }

            // With no active customers, or only system ones, the id stays 0.
            if (NullOrEmpty.isFalse(customerIds)) {
                List<Integer> sortedCustomerList = Lists.newArrayList(customerIds);
                // Sorting ascending makes the first non-system hit the smallest; for example,
                // active ids [5,1,3] with 1 a system id give 3.
                Collections.sort(sortedCustomerList);
                for (Integer cid : sortedCustomerList) {
                    if (!CommonUtils.isSystemCid(cid)) {
                        onPremSuperTenantId = cid;
                        break;
                    }
                }
            }
        }
        logger.info("deploymenttype: {}, onPremSuperTenantId {}", deploymentType, onPremSuperTenantId);
    }

    /**
     * isProxy true and not on prem - proxy owner of the node
     * otherwise - super tenant id
     */
    public int getCustomerIdForNode(int tenantCustomerId, String nodeId, boolean isProxy) {
        if (isProxy && deploymentType != DeploymentType.onprem) {
            return getProxyOwner(tenantCustomerId, nodeId);
        } else {
            return getSuperTenantId();
        }
    }

    /**
     * for onprem, first non-system customer cid
     * otherwise the common super tenant id
     * @return customerId for super tenant
     */
    public int getSuperTenantId() {
        if (deploymentType == DeploymentType.onprem) {
            // A value of 0 means no tenant has been found yet, so init runs again on each call
            // until a non-system customer exists.
            if (onPremSuperTenantId == 0) {
                init();
            }
            return onPremSuperTenantId;
        }
        return CommonUtils.getSuperTenantId();
    }

    /**
     * fetch the proxy owner for given node
     */
    private int getProxyOwner(int tenantCustomerId, String nodeId) {
        String proxyOwner = null;
        try {
            proxyOwner = SaasUtilities.getProxyOwner(String.valueOf(tenantCustomerId), nodeId, configStore.getKeyValStore());
        } catch (Exception e) {
            // Throwables.propagate throws by itself, so a lookup failure leaves this method as an
            // unchecked exception.
            Throwables.propagate(e);
        }
        // The owner string is parsed as the customer id; a null or non-numeric owner throws
        // NumberFormatException.
        return Integer.valueOf(proxyOwner);
    }


}
