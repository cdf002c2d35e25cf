// Stand-in for the maker's model library (not available): vCenter data source.
package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.core.PasswordCredentialsBaseDataSource;
import com.pelvanix.model.vmware.vcenter.core.helper.VCenterSddcType;
import com.pelvanix.model.vrni.datasource.core.DVSFlowConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VCenterDataSource extends PasswordCredentialsBaseDataSource {

    private static final long serialVersionUID = 1L;
    private boolean vmc;
    private VCenterSddcType sddcType;
    private boolean ipfixEnabled;
    private boolean manageAllDvs;
    private List<String> selectedDvs = new ArrayList<>();

    public boolean isVmc() {
        return vmc;
    }

    public void setVmc(boolean vmc) {
        this.vmc = vmc;
    }

    public void setSddcType(VCenterSddcType sddcType) {
        this.sddcType = sddcType;
    }

    public boolean isIpfixEnabled() {
        return ipfixEnabled;
    }

    public void setIpfixEnabled(boolean ipfixEnabled) {
        this.ipfixEnabled = ipfixEnabled;
    }

    public boolean isManageAllDvs() {
        return manageAllDvs;
    }

    public void setManageAllDvs(boolean manageAllDvs) {
        this.manageAllDvs = manageAllDvs;
    }

    public List<String> getSelectedDvs() {
        return selectedDvs;
    }

    public void setSelectedDvs(List<String> selectedDvs) {
        this.selectedDvs = selectedDvs;
    }

    private final Set<DVSFlowConfig> dvsFlowConfigs = new LinkedHashSet<>();

    public Set<DVSFlowConfig> getDvsFlowConfigs() {
        return dvsFlowConfigs;
    }

    public void addDvsFlowConfig(DVSFlowConfig dvsFlowConfig) {
        dvsFlowConfigs.add(dvsFlowConfig);
    }
}
