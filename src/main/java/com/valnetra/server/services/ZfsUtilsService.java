/*
 * Withdraws and then restores the pools' NFS shares by running two zfs commands through
 * CommandLineExecutorUtils; a non-zero exit of either throws, so a failing unshare means the share
 * step never runs.
 */
package com.valnetra.server.services;

import com.valnetra.server.utils.CommandLineExecutorUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

/** Maintenance of the storage host's services. */
@Singleton
public class ZfsUtilsService {

    @Inject
    public ZfsUtilsService() {
    }

    /** Withdraws every NFS share of the pools and shares again what sharenfs says. */
    public void resetNfsServer() throws IOException, InterruptedException {
        CommandLineExecutorUtils.executeCommandLine("zfs unshare -a", false);
        // Runs only after the unshare has returned, so the share pass starts with nothing
        // exported.
        CommandLineExecutorUtils.executeCommandLine("zfs share -a", false);
    }
}
