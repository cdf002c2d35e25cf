/*
 * Loads the bundled default ServiceNow graph configuration JSON from the classpath and returns it
 * as one string. A read failure is logged and rethrown unchecked.
 */
package com.pelvanix.SaasListener.config.datasource.cmdb.servicenow.utils;

import com.google.common.base.Throwables;

import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class ServiceNowDataSourceConfigUtils {

	private static final Logger logger = LoggerFactory.getLogger(ServiceNowDataSourceConfigUtils.class);
	
	public static String readServiceNowGraphConfig() throws Exception {

        // The reader uses the platform default charset. Try-with-resources closes it on both
        // success and failure.
        try (InputStreamReader streamReader =   new InputStreamReader(new ClassPathResource("servicenow-graph-default-config.json").getInputStream())) {
            return  IOUtils.toString(streamReader);
        } catch (Exception e) {
            logger.error("Error in fetching default ServiceNow graph configuration", e);
            // Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps
            // checked ones in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }
	
}
