package com.valnetra.server.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

/** Maintenance of the storage host's services. */
@Singleton
public class ZfsUtilsService {

    @Inject
    public ZfsUtilsService() {
    }

    public void resetNfsServer() throws IOException, InterruptedException {
        throw new UnsupportedOperationException("resetNfsServer, storage pool: issue 5");
    }
}
