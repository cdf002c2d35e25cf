/*
 * Base for commands that answer one platform data request. execute() logs the request, calls the
 * subclass's parseRequest and then execute(T), and records SUCCESS or FAILURE in errorCode. Any
 * exception from either step is caught, and the caller gets null bytes together with FAILURE.
 * errorCode stays null until execute runs, so getErrorCode is meant to be read afterwards.
 */
package com.pelvanix.SaasListener.commands;

import com.pelvanix.saasrpc.interfaces.PlatformDataRequest;
import com.pelvanix.saasrpc.interfaces.PlatformDataRequestType;
import com.pelvanix.saasrpc.interfaces.PlatformDataResponseErrorCode;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPlatformRequestCommand<T> implements IPlatformRequestCommand<T> {
    Logger logger = LoggerFactory.getLogger(getClass().getName());

    protected final ConfigStore configStore;
    protected final PolicyManager policyManager;
    protected final PlatformDataRequest request;
    /**
     * Written by execute() and also open to subclasses.
     */
    protected PlatformDataResponseErrorCode errorCode;

    public AbstractPlatformRequestCommand(ConfigStore configStore, PolicyManager policyManager, PlatformDataRequest request) {
        this.configStore = configStore;
        this.policyManager = policyManager;
        this.request = request;
    }

    @Override
    public byte[] execute() {
        logger.info("Executing request {} of type {} from collector {} for customer {}",
                getRequestId(), getType(), getCollectorId(), getCustomerId());

        try {
            T parsedRequestBody = parseRequest();
            byte[] responseBody = execute(parsedRequestBody);
            errorCode = PlatformDataResponseErrorCode.SUCCESS;
            logger.info("Successfully executed request {} of type {} from collector {} for customer {}",
                    getRequestId(), getType(), getCollectorId(), getCustomerId());
            return responseBody;
        } catch (Exception e) {
            errorCode = PlatformDataResponseErrorCode.FAILURE;
            logger.error("Failed request {} of type {} from collector {} for customer id {}",
                    getRequestId(), getType(), getCollectorId(), getCustomerId(), e);
            return null;
        }
    }

    @Override
    public abstract T parseRequest() throws Exception;

    @Override
    public PlatformDataResponseErrorCode getErrorCode() {
        return errorCode;
    }

    protected abstract byte[] execute(T requestBody);

    public int getCustomerId() {
        return request.getCustomerId();
    }

    public String getCollectorId() {
        return request.getCollectorId();
    }

    public String getRequestId() {
        return request.getRequestId();
    }

    /**
     * Reads the type from the request body, so the body must be present.
     */
    public PlatformDataRequestType getType() {
        return request.getBody().getType();
    }

}
