package com.valnetra.server.services;

import com.valnetra.server.model.AuthInfo;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** The source databases behind the golden images. */
@Singleton
public class DatabasesService {

    @Inject
    public DatabasesService() {
    }

    public void deleteSourceDatabase(String sourceDatabaseId, AuthInfo authInfo) {
        throw new UnsupportedOperationException("deleteSourceDatabase, agents: issue 6");
    }
}
