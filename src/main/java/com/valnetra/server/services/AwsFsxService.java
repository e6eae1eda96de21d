package com.valnetra.server.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/** The AWS FSx pools used in cloud mode. */
@Singleton
public class AwsFsxService {

    @Inject
    public AwsFsxService() {
    }

    /** The root volume id of the main pool when it was dropped, otherwise null. */
    public String getRootIdOfDroppedMainPool() {
        throw new UnsupportedOperationException("getRootIdOfDroppedMainPool, cloud: issue 9");
    }
}
