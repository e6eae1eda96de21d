/*
 * Checks through the AWS command line whether the FSx root volume named by the MAIN pool still
 * exists, and runs any other aws fsx call the services need. Every call puts the credentials and
 * region from the settings into the command's environment again, so a settings change applies to
 * the next call. getRootIdOfDroppedMainPool goes through fsx and tells a missing volume apart from
 * other failures by the error text.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.functions.Cipher;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.utils.CommandLineExecutorUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The AWS FSx for OpenZFS storage of the cloud mode, driven with the AWS command line (aws fsx …, JSON answers) under
 * the settings aws_access_key, aws_secret_key (may be stored encrypted) and aws_current_region. In cloud mode the
 * MAIN pool of config.yml names the root volume (fsvol-…) under which the volumes are made.
 */
@Singleton
public class AwsFsxService extends BaseService {

    /**
     * Read on every call to getRootIdOfDroppedMainPool, so the pool list is taken as it stands at
     * that moment.
     */
    private final ServerAppConfiguration configuration;

    @Inject
    public AwsFsxService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService) {
        super(configuration, settingsService, eventService);
        this.configuration = configuration;
    }

    /** The root volume id of the main pool when that volume is gone, otherwise null. */
    public String getRootIdOfDroppedMainPool() {
        // The first MAIN pool wins if several are configured, and its name is used as the FSx
        // volume id.
        String rootVolumeId = configuration.getPools().stream().filter(p -> p.getType() == PoolType.MAIN).findFirst()
                .orElseThrow(() -> new AccServerException("No MAIN pool is configured")).getName();
        try {
            // Only success or failure matters here, so the JSON answer is discarded.
            fsx("describe-volumes --volume-ids " + rootVolumeId);
            return null;
        } catch (AccServerException e) {
            // Relies on the command's failure message carrying the AWS error code in parentheses.
            // Any other failure is rethrown rather than read as a dropped pool.
            if (e.getMessage().contains("(VolumeNotFound)")) {
                return rootVolumeId;
            }
            throw e;
        }
    }

    /** Runs "aws fsx ARGUMENTS --output json" and returns its answer (a missing node when it prints none). */
    public JsonNode fsx(String arguments) {
        Map<String, String> environment = new HashMap<>();
        environment.put("AWS_ACCESS_KEY_ID", settingsService.getProperty(SettingsDao.AWS_ACCESS_KEY, String.class, null));
        environment.put("AWS_SECRET_ACCESS_KEY", Cipher.decrypt(settingsService.getProperty(SettingsDao.AWS_SECRET_KEY, String.class, null)));
        environment.put("AWS_DEFAULT_REGION", settingsService.getProperty(SettingsDao.AWS_CURRENT_REGION, String.class, null));
        // Unset settings are removed rather than passed on, so no variable is given a null value.
        environment.values().removeIf(Objects::isNull);
        try {
            // A parse failure is wrapped in AccServerException, the same type
            // getRootIdOfDroppedMainPool catches for command failures.
            return mapper.readTree(CommandLineExecutorUtils.executeCommandLine("aws fsx " + arguments + " --output json", environment, false));
        } catch (JsonProcessingException e) {
            throw new AccServerException(e);
        }
    }
}
