/*
 * A command parses a platform request, turns it into response bytes and reports an error code.
 */
package com.pelvanix.SaasListener.commands;

import com.pelvanix.saasrpc.interfaces.PlatformDataResponseErrorCode;

public interface IPlatformRequestCommand<T> {

    byte[] execute();

    T parseRequest() throws Exception;

    PlatformDataResponseErrorCode getErrorCode();
}
