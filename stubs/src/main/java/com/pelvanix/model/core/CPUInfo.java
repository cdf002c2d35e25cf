// Stand-in for the maker's model library (not available): CPU facts of a node.
package com.pelvanix.model.core;

import java.io.Serializable;

public class CPUInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int cpuCores;

    public int getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(int cpuCores) {
        this.cpuCores = cpuCores;
    }
}
