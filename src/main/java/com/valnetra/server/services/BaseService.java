/*
 * Gives every service the shared JSON mapper, the settings and event services, and checks of run
 * mode and mirroring role. Each check reads the settings again on every call, so it follows
 * changes without caching them. checkMainFsxPoolIsDropped takes the AwsFsxService as an argument
 * rather than holding one. getPropertiesForAgent picks the agent account's settings keys from the
 * agent class.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.enums.MirroringRole;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AgentProperties;
import com.valnetra.server.model.CloudAgent;
import com.valnetra.server.model.DstAgent;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What the services share: the JSON mapper, the settings and events, and the run modes read from
 * the settings app_run_mode ("cloud" for cloud mode), mirroring_enabled and mirroring_role.
 */
public abstract class BaseService {

    protected final ObjectMapper mapper = ServerApp.getObjectMapper();
    protected final SettingsService settingsService;
    protected final EventService eventService;

    public BaseService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService) {
        this.settingsService = settingsService;
        this.eventService = eventService;
    }

    public boolean isCloudMode() {
        // Case is ignored, so "Cloud" also counts. An unset mode is null and means not cloud.
        return "cloud".equalsIgnoreCase(settingsService.getProperty(SettingsDao.APP_RUN_MODE, String.class, null));
    }

    public boolean isMirroringEnabled() {
        // An unset setting means mirroring is off.
        return settingsService.getProperty(SettingsDao.MIRRORING_ENABLED, Boolean.class, false);
    }

    /** Mirroring is on and this instance sends to a mirror. */
    public boolean isMasterMode() {
        // The role must match the enum name exactly, so a lower-case "master" does not count. An
        // unset role makes both this and isMirrorMode false.
        return isMirroringEnabled() && MirroringRole.MASTER.name().equals(settingsService.getProperty(SettingsDao.MIRRORING_ROLE, String.class, null));
    }

    /** Mirroring is on and this instance is the mirror. */
    public boolean isMirrorMode() {
        return isMirroringEnabled() && MirroringRole.MIRROR.name().equals(settingsService.getProperty(SettingsDao.MIRRORING_ROLE, String.class, null));
    }

    /** In cloud mode, refuses to go on once the main FSx pool was dropped. */
    protected void checkMainFsxPoolIsDropped(AwsFsxService awsFsxService) {
        // isCloudMode is tested first, so the aws command runs only in cloud mode.
        // getRootIdOfDroppedMainPool can still throw on its own when no MAIN pool is configured or
        // the command fails for another reason.
        if (isCloudMode() && awsFsxService.getRootIdOfDroppedMainPool() != null) {
            throw new AccServerException("The main pool has been dropped");
        }
    }

    /**
     * The connection settings for agents of this class, from the settings gi_agent_username and
     * gi_agent_password (dst_agent_… for target agents, cloud_agent_… for cloud agents); unset ones are null.
     */
    protected AgentProperties getPropertiesForAgent(Class<? extends Agent> agentClass) {
        // Classes are matched exactly, so a subclass of DstAgent or CloudAgent falls through to
        // gi_agent_. For example, CloudAgent.class reads the keys cloud_agent_username and
        // cloud_agent_password.
        String prefix = DstAgent.class.equals(agentClass) ? "dst_agent_" : CloudAgent.class.equals(agentClass) ? "cloud_agent_" : "gi_agent_";
        return new AgentProperties(settingsService.getProperty(prefix + "username", String.class, null),
                settingsService.getProperty(prefix + "password", String.class, null));
    }
}
