// Stand-in for the maker's data-provider library (not available): Kubernetes connection helper.
package com.pelvanix.dataproviders.core.impl.kubernetes;

import io.kubernetes.client.util.KubeConfig;

import java.io.StringReader;
import java.net.URI;

public class K8SConnectionEntity {

    /**
     * The API server of the current context, with the scheme's default port added when it has none.
     */
    public static String getAPIServerFromKubeConfig(String kubeConfigYaml) {
        if (kubeConfigYaml == null || kubeConfigYaml.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty kube config");
        }
        String server;
        try {
            server = KubeConfig.loadKubeConfig(new StringReader(kubeConfigYaml)).getServer();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid kube config", e);
        }
        if (server == null || server.isEmpty()) {
            throw new IllegalArgumentException("No API server in the current context of the kube config");
        }
        URI uri = URI.create(server);
        if (uri.getPort() == -1 && uri.getHost() != null) {
            int port = "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            server = uri.getScheme() + "://" + uri.getHost() + ":" + port + path;
        }
        return server;
    }
}
