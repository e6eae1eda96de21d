/*
 * Removes a VDB's database metrics exporter container through the docker command line, finding the
 * container by a fixed prefix followed by the volume id.
 */
package com.valnetra.server.services;

import com.valnetra.server.utils.CommandLineExecutorUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** The containers run beside VDBs, such as the database metrics exporter. */
@Singleton
public class DockerService {

    private static final String DB_EXPORTER_PREFIX = "db-exporter-";

    @Inject
    public DockerService() {
    }

    /** Removes the VDB volume's exporter container (docker rm -f); a VDB without one is only logged. */
    public void deleteDbExporter(String volumeId) {
        // For example, volume id v1 removes the container db-exporter-v1. The -f option also
        // removes it if it is running.
        CommandLineExecutorUtils.executeCommandLine("docker rm -f " + DB_EXPORTER_PREFIX + volumeId, true);
    }
}
