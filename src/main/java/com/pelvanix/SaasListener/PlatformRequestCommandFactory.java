/*
 * Maps a platform data request to the command object that handles it, choosing by the type in the
 * request body. Each command it builds gets the config store and policy manager passed in at
 * construction.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.SaasListener.commands.IPlatformRequestCommand;
import com.pelvanix.SaasListener.commands.VMCCspAuthTokenCommand;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequestType;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

public class PlatformRequestCommandFactory {

    private final ConfigStore configStore;
    private final PolicyManager policyManager;

    public PlatformRequestCommandFactory(ConfigStore configStore, PolicyManager policyManager) {
        this.configStore = configStore;
        this.policyManager = policyManager;
    }

    IPlatformRequestCommand getCommand(PlatformDataRequest request) {
        PlatformDataRequestType type = request.getBody().getType();

        switch(type) {
            case GET_VMC_CSP_AUTH_TOKEN:
                return new VMCCspAuthTokenCommand(configStore, policyManager, request);
            // Any other type ends in an unchecked exception, so callers never receive a null
            // command.
            default: throw new RuntimeException("No command found");
        }
    }
}
