package com.valnetra.server.services;

import com.valnetra.server.model.representation.MaskingProcess;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Data masking of VDBs by the masking server. */
@Singleton
public class MaskingService {

    private LvmService lvmService;

    @Inject
    public MaskingService() {
    }

    public void setLvmService(LvmService lvmService) {
        this.lvmService = lvmService;
    }

    /** The masking process of the VDB, or null when there is none. */
    public MaskingProcess getMaskingProcess(String vdbId) {
        throw new UnsupportedOperationException("getMaskingProcess, masking/exporter: issue 8");
    }
}
