// Stand-in for the maker's service-management library (not available): servlet for /remoteservicecontrol/*.
package com.pelvanix.servicemgmt.remotecontrol;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServiceControlServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(RemoteServiceControlServlet.class);

    private final transient RemoteServiceControlImpl impl;

    public RemoteServiceControlServlet(RemoteServiceControlImpl impl) {
        this.impl = impl;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        RemoteServiceControlImpl.Reply reply;
        if (impl.isLicensingRequest(path)) {
            reply = impl.forwardLicensingRequest(request.getMethod(), path);
            logger.warn("Licensing request {} {} refused", request.getMethod(), path);
        } else if ("GET".equals(request.getMethod())) {
            reply = impl.getStatus();
        } else {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        response.setStatus(reply.getStatus());
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(reply.getBody());
    }
}
