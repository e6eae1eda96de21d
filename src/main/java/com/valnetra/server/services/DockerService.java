package com.valnetra.server.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** The containers run beside VDBs, such as the database metrics exporter. */
@Singleton
public class DockerService {

    @Inject
    public DockerService() {
    }

    public void deleteDbExporter(String volumeId) {
        throw new UnsupportedOperationException("deleteDbExporter, masking/exporter: issue 8");
    }
}
