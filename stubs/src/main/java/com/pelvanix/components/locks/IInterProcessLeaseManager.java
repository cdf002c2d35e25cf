// Stand-in for the maker's components library (not available): lease (lock with expiry) manager shared by platform processes.
package com.pelvanix.components.locks;

import com.pelvanix.common.Lease;

public interface IInterProcessLeaseManager {

    void init();

    // Fails when another holder has the lease and it has not expired.
    Lease acquire(String ownerId, String leaseKey) throws Exception;

    void release(Lease lease) throws Exception;
}
