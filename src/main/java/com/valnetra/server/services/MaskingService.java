/*
 * Asks the masking server for the state of a VDB's masking run. It combines the settings for host,
 * port, account and active policy with the run records VolumeDao keeps for each VDB and policy.
 * Each call opens its own Unirest instance and turns every failure, including an unknown status
 * value, into an AccServerException naming the VDB and the URL. The LvmService is set after
 * construction through setLvmService rather than injected.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.MaskingPhase;
import com.valnetra.server.enums.MaskingStatus;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.VdbMaskingInfo;
import com.valnetra.server.model.representation.MaskingProcess;
import com.valnetra.server.utils.UnirestUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.List;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/** Data masking of VDBs by the masking server. */
@Singleton
public class MaskingService {

    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final SettingsService settingsService;
    private final VolumeDao volumeDao;
    private LvmService lvmService;

    @Inject
    public MaskingService(SettingsService settingsService, VolumeDao volumeDao) {
        this.settingsService = settingsService;
        this.volumeDao = volumeDao;
    }

    public void setLvmService(LvmService lvmService) {
        this.lvmService = lvmService;
    }

    /**
     * The state of the VDB's masking run under the configured policy, asked of the masking server
     * (GET /api/processes/{pid}); null when masking is off, the VDB has no run record or the server
     * does not know the run. Fails when the server cannot be asked.
     */
    public MaskingProcess getMaskingProcess(String vdbId) {
        // An unset masking_is_active counts as off, so no server is contacted.
        if (!settingsService.getProperty(SettingsDao.MASKING_IS_ACTIVE, Boolean.class, false)) {
            return null;
        }
        // Only the first record's pid is used when several match. An unset policy id is passed on
        // as null.
        List<VdbMaskingInfo> infos = volumeDao.getVdbMaskingInfoByVdbIdAndPolicyId(vdbId,
                settingsService.getProperty(SettingsDao.MASKING_POLICY_ID, String.class, null));
        if (infos.isEmpty()) {
            return null;
        }
        String url = "http://" + settingsService.getProperty(SettingsDao.MASKING_HOST, String.class, null) + ":"
                + settingsService.getProperty(SettingsDao.MASKING_PORT, Integer.class, null) + "/api/processes/" + infos.get(0).getPid();
        String username = settingsService.getProperty(SettingsDao.MASKING_USERNAME, String.class, null);
        try (UnirestInstance unirest = UnirestUtils.spawnUnirestInstanceNoRetries(CONNECT_TIMEOUT_MS)) {
            GetRequest request = unirest.get(url).header("Accept", "application/json");
            // Without a username no Authorization header is sent, and the password is decrypted
            // only when one is.
            if (StringUtils.isNotBlank(username)) {
                request.basicAuth(username, EncryptionService.decryptDbValueWithBackwardCompatibility(
                        settingsService.getProperty(SettingsDao.MASKING_PASSWORD, String.class, "")));
            }
            HttpResponse<JsonNode> response = request.asJson();
            // A 404 means the server does not know the run; it is not treated as an error.
            if (response.getStatus() == 404) {
                return null;
            }
            if (response.getStatus() != 200) {
                // Any other status but 200, other 2xx codes included, fails and is wrapped below
                // with the VDB and URL.
                throw new AccServerException("HTTP status " + response.getStatus());
            }
            JSONObject process = response.getBody().getObject();
            // status must be a MaskingStatus name or valueOf throws, while an absent or unknown
            // phase becomes null.
            return new MaskingProcess(MaskingStatus.valueOf(process.getString("status")),
                    EnumUtils.getEnum(MaskingPhase.class, process.optString("phase", null)));
        } catch (Exception e) {
            // Also wraps the AccServerException from the status check, so the message always names
            // the VDB and the URL.
            throw new AccServerException(MessageFormat.format("Can not get the masking process of VDB ''{0}'' from ''{1}'': {2}",
                    vdbId, url, e.getMessage()), e);
        }
    }
}
