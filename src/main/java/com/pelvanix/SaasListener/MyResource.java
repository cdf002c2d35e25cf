package com.pelvanix.SaasListener;

import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Root resource (exposed at "/" path)
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class MyResource {

    /**
     * Answers HTTP OPTIONS requests with an empty response.
     */
    @OPTIONS
    public void simpleOptions() {
    }
}
