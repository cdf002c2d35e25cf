/*
 * Runs the shared process setup first, then starts the Thrift listener with the command-line
 * arguments.
 */
package com.pelvanix.SaasListener;

import com.pelvanix.common.MainUtils;

public class ServiceMain {

	// Thrift service main
	public static void main(String[] args) throws Exception {
		MainUtils.init();
		ServiceThriftListener.mainStart(args);
	}
	
}
