// Stand-in for the maker's common library (not available): process bootstrap before the application starts.
package com.pelvanix.common;

import com.pelvanix.common.utils.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MainUtils {
    private static final Logger logger = LoggerFactory.getLogger(MainUtils.class);

    private MainUtils() {
    }

    public static void init() {
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, e) -> logger.error("Uncaught exception in thread {}", thread.getName(), e));
        logger.info("Starting: deploymentType={}, deploymentId={}, instanceId={}", CommonUtils.getDeploymentType(),
                CommonUtils.getDIDFromSystemProperties(), CommonUtils.getIIDFromSystemProperties());
    }
}
