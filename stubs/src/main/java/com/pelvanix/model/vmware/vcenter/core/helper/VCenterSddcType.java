// Stand-in for the maker's model library (not available): vCenter SDDC flavour.
package com.pelvanix.model.vmware.vcenter.core.helper;

public enum VCenterSddcType {
    ONPREM, VMC
}
