// Stand-in for the maker's model library (not available): flow settings of one distributed switch.
package com.pelvanix.model.vrni.datasource.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DVSFlowConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private String dvsName;
    private List<String> dvpgList = new ArrayList<>();

    public String getDvsName() {
        return dvsName;
    }

    public void setDvsName(String dvsName) {
        this.dvsName = dvsName;
    }

    public List<String> getDvpgList() {
        return dvpgList;
    }

    public void setDvpgList(List<String> dvpgList) {
        this.dvpgList = dvpgList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DVSFlowConfig)) {
            return false;
        }
        DVSFlowConfig other = (DVSFlowConfig) o;
        return Objects.equals(dvsName, other.dvsName) && Objects.equals(dvpgList, other.dvpgList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dvsName, dvpgList);
    }
}
