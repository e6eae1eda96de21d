/*
 * Routes persistence calls for source databases, target database homes and agents to one of three
 * injected DAOs, chosen per call by the cloud-mode flag inherited from BaseService. In cloud mode
 * almost every call goes to the cloud DAO; otherwise source-side calls go to the source DAO and
 * target-side calls to the target DAO. The mirror-status operations run only outside cloud mode
 * and are silently skipped inside it, and the AgentType lookups send Mirror to the source DAO
 * before checking the mode. Some methods build on others: getTargetHost loads a home and then its
 * agent, and the filtered listings load everything and filter in memory.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.DstDBHome;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.SourceDetails4Role;
import com.valnetra.server.services.BaseService;
import com.valnetra.server.services.EventService;
import com.valnetra.server.services.SettingsService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoAgentService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(DaoAgentService.class);

    /**
     * Not final, unlike the other two DAOs, because setSrcDao can replace it after construction;
     * every routing method reads the field at call time, so a replacement takes effect on the next
     * call.
     */
    private SrcAgentDao srcDao;
    private final DstAgentDao dstDao;
    private final CloudAgentDao cloudDao;

    @Inject
    public DaoAgentService(ServerAppConfiguration configuration, SettingsService settingsService, EventService eventService,
                           SrcAgentDao srcDao, DstAgentDao dstDao, CloudAgentDao cloudDao) {
        super(configuration, settingsService, eventService);
        this.srcDao = srcDao;
        this.dstDao = dstDao;
        this.cloudDao = cloudDao;
    }

    /**
     * The int returned by the chosen DAO is passed back unchanged, so its meaning is whatever that
     * DAO reports.
     */
    public int updateSourceDatabase(SourceDatabase sourceDatabase) {
        if (isCloudMode()) {
            return cloudDao.updateSourceDatabase(sourceDatabase);
        } else {
            return srcDao.updateSourceDatabase(sourceDatabase);
        }

    }


    /**
     * In cloud mode this does nothing: no DAO is called and no error is raised, so callers get no
     * signal that the status was not stored.
     */
    public void updateSourceDatabaseMirrorStatus(String id, String mirrorStatus) {
        if (!isCloudMode()) {
            srcDao.updateSourceDatabaseMirrorStatus(id, mirrorStatus);
        }
    }


    /**
     * Like the single-record variant, the reset happens only outside cloud mode; in cloud mode the
     * call is a no-op.
     */
    public void resetAllSourceDatabaseMirrorStatuses() {
        if (!isCloudMode()) {
            srcDao.resetAllSourceDatabaseMirrorStatuses();
        }
    }


    public SourceDatabase getSourceDatabase(String sourceDbId) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabase(sourceDbId);
        } else {
            return srcDao.getSourceDatabase(sourceDbId);
        }
    }

    /**
     * The volume's parent id is used as a source database id. Returns null when no database
     * matches, when it has no agent, or when the agent's host is null, empty or whitespace only,
     * as judged by StringUtils.isBlank.
     */
    public String getSourceHost(Volume volume) {
        SourceDatabase sourceDatabase = getSourceDatabase(volume.getParentId());
        if (sourceDatabase != null && sourceDatabase.getAgent() != null && !StringUtils.isBlank(sourceDatabase.getAgent().getHost())) {
            return sourceDatabase.getAgent().getHost();
        } else {
            return null;
        }
    }

    /**
     * Chains two lookups with no null checks: the home supplies its target agent id, which
     * getTargetAgent resolves through the mode-selected DAO. If either lookup returns null, the
     * chained call throws a NullPointerException.
     */
    public String getTargetHost(String dstDbHomeId) {
        return getTargetAgent(getDstDbHome(dstDbHomeId).getDstAgentId()).getHost();
    }


    public List<SourceDetails4Role> getSourceDetailsByUserId(String userId) {
        if (isCloudMode()) {
            return cloudDao.getSourceDetailsByUserId(userId);
        } else {
            return srcDao.getSourceDetailsByUserId(userId);
        }
    }


    public SourceDatabase getSourceDatabaseByName(String dbName) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabaseByName(dbName);
        } else {
            return srcDao.getSourceDatabaseByName(dbName);
        }
    }


    public SourceDatabase getSourceDatabaseByHostPortService(String host, int port, String dbService) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortService(host, port, dbService);
        } else {
            return srcDao.getSourceDatabaseByHostPortService(host, port, dbService);
        }
    }


    public SourceDatabase getSourceDatabaseByHostPort(String host, int port) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPort(host, port);
        } else {
            return srcDao.getSourceDatabaseByHostPort(host, port);
        }
    }


    public SourceDatabase getSourceDatabaseByHostPortInstanceNameDbName(String host, int port, String instanceName, String dbName) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortInstanceNameDbName(host, port, instanceName, dbName);
        } else {
            return srcDao.getSourceDatabaseByHostPortInstanceNameDbName(host, port, instanceName, dbName);
        }
    }


    public SourceDatabase getSourceDatabaseByHostPortOrasid(String host, int port, String dbSid) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabaseByHostPortOrasid(host, port, dbSid);
        } else {
            return srcDao.getSourceDatabaseByHostPortOrasid(host, port, dbSid);
        }
    }


    public List<SourceDatabase> getAllSourceDatabases() {
        if (isCloudMode()) {
            return cloudDao.getAllSourceDatabases();
        } else {
            return srcDao.getAllSourceDatabases();
        }
    }

    /**
     * Loads every source database and filters in memory. Each stored type string goes through
     * SourceDatabaseType.valueOf, which throws IllegalArgumentException for a string that names no
     * constant and NullPointerException for null, so one such record makes the whole call fail. An
     * empty set yields an empty list.
     */
    public List<SourceDatabase> getAllSourceDatabasesBy(Set<SourceDatabaseType> dbTypes) {
        return getAllSourceDatabases().stream().filter(s->(dbTypes.contains(SourceDatabaseType.valueOf(s.getType())))).collect(Collectors.toList());
    }


    public List<SourceDetails4Role> getSourceDetailsByRoleId(String roleId) {
        if (isCloudMode()) {
            return cloudDao.getSourceDetailsByRoleId(roleId);
        } else {
            return srcDao.getSourceDetailsByRoleId(roleId);
        }
    }


    public List<SourceDetails4Role> getSourceDetails() {
        if (isCloudMode()) {
            return cloudDao.getSourceDetails();
        } else {
            return srcDao.getSourceDetails();
        }
    }


    public List<SourceDatabase> getSourceDatabasesByAgent(String agentId) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabasesByAgent(agentId);
        } else {
            return srcDao.getSourceDatabasesByAgent(agentId);
        }
    }
    

    /**
     * Outside cloud mode, agents with a non-null mirror status are dropped, so mirror agents are
     * not returned as source agents; in cloud mode the cloud DAO's list comes back unfiltered.
     */
    public List<? extends Agent> getSourceAgentsByHost(String host) {
        if (isCloudMode()) {
            return cloudDao.getCloudAgentsByHost(host);
        } else {
            return srcDao.getGiAgentsByHost(host).stream().filter(a-> a.getMirrorStatus()==null).collect(Collectors.toList());
        }
    }


    public void deleteSourceDatabase(String sourceDbId) {
        if (isCloudMode()) {
            cloudDao.deleteSourceDatabase(sourceDbId);
        } else {
            srcDao.deleteSourceDatabase(sourceDbId);
        }
    }


    public int addSourceDatabase(SourceDatabase sourceDatabase) {
        if (isCloudMode()) {
            return cloudDao.addSourceDatabase(sourceDatabase);
        } else {
            return srcDao.addSourceDatabase(sourceDatabase);
        }
    }


    public List<SourceDatabase> getSourceDatabasesByIds(List<String> idList) {
        if (isCloudMode()) {
            return cloudDao.getSourceDatabasesByIds(idList);
        } else {
            return srcDao.getSourceDatabasesByIds(idList);
        }
    }


    public DstDBHome getDstDbHome(String dstDbHomeId) {
        if (isCloudMode()) {
            return cloudDao.getDstDbHome(dstDbHomeId);
        } else {
            return dstDao.getDstDbHome(dstDbHomeId);
        }
    }

    /**
     * Same load-then-filter approach as getAllSourceDatabasesBy, but the home's type is already a
     * VdbType, so it is compared directly and no string conversion can fail.
     */
    public List<DstDBHome> getAllDstDbHomeBy(Set<VdbType> dbTypes){
        return getAllDstDbHomes().stream().filter(s->(dbTypes.contains(s.getType()))).collect(Collectors.toList());
    }

    public int updateDstDbHome(DstDBHome dstDBHome) {
        if (isCloudMode()) {
            return cloudDao.updateDstDbHome(dstDBHome);
        } else {
            return dstDao.updateDstDbHome(dstDBHome);
        }
    }


    public int deleteDstDbHome(String dstDbHomeId) {
        if (isCloudMode()) {
            return cloudDao.deleteDstDbHome(dstDbHomeId);
        } else {
            return dstDao.deleteDstDbHome(dstDbHomeId);
        }
    }


    public List<DstDBHome> getDstDbHomesByIds(List<String> idList) {
        if (isCloudMode()) {
            return cloudDao.getDstDbHomesByIds(idList);
        } else {
            return dstDao.getDstDbHomesByIds(idList);
        }
    }


    public List<DstDBHome> getDstDbHomesByAgent(String dstAgentId) {
        if (isCloudMode()) {
            return cloudDao.getDstDbHomesByAgent(dstAgentId);
        } else {
            return dstDao.getDstDbHomesByAgent(dstAgentId);
        }
    }


    public DstDBHome getDstDbHomeByName(String dstOracleHomeName) {
        if (isCloudMode()) {
            return cloudDao.getDstDbHomeByName(dstOracleHomeName);
        } else {
            return dstDao.getDstDbHomeByName(dstOracleHomeName);
        }
    }


    public DstDBHome getDstDbHomeByDbHomeDirAgentPort(String dbHomeDir, String dstAgentId, String dbPort) {
        if (isCloudMode()) {
            return cloudDao.getDstDbHomeByDbHomeDirAgentPort(dbHomeDir, dstAgentId, dbPort);
        } else {
            return dstDao.getDstDbHomeByDbHomeDirAgentPort(dbHomeDir, dstAgentId, dbPort);
        }
    }


    public DstDBHome getDstInstanceNameAgentId(String instanceName, String dstAgentId) {
        if (isCloudMode()) {
            return cloudDao.getDstInstanceNameAgentId(instanceName, dstAgentId);
        } else {
            return dstDao.getDstInstanceNameAgentId(instanceName, dstAgentId);
        }
    }


    public List<DstDBHome> getAllDstDbHomes() {
        if (isCloudMode()) {
            return cloudDao.getAllDstDbHomes();
        } else {
            return dstDao.getAllDstDbHomes();
        }
    }


    public int addDstDbHome(DstDBHome dstDBHome) {
        if (isCloudMode()) {
            return cloudDao.addDstDbHome(dstDBHome);
        } else {
            return dstDao.addDstDbHome(dstDBHome);
        }
    }


    public int updateDstDbHomeOnlyRacInstancesField(String dstDbHomeId, String racInstances) {
        if (isCloudMode()) {
            return cloudDao.updateDstDbHomeOnlyRacInstancesField(dstDbHomeId, racInstances);
        } else {
            return dstDao.updateDstDbHomeOnlyRacInstancesField(dstDbHomeId, racInstances);
        }
    }

    /**
     * Chooses by substring of the fully qualified class name, tested in the order GiAgent,
     * DstAgent, CloudAgent, and the first match wins; cloud mode is not consulted here. For
     * example, a class whose name contains "DstAgent" gets the target DAO even in cloud mode. A
     * name matching none of the three throws AccServerException.
     */
    public AbstractAgentDao getDaoForAgent(Class<? extends Agent> agentClass) {
        logger.debug("getDaoForAgent {}", agentClass);
        if (agentClass.getName().contains("GiAgent")) {
            return srcDao;
        } else if (agentClass.getName().contains("DstAgent")) {
            return dstDao;
        } else if (agentClass.getName().contains("CloudAgent")) {
            return cloudDao;
        }
        throw new AccServerException("Could not identify Dao instance for Agent class: " + agentClass.getName());
    }

    /**
     * Order matters: Mirror is checked before the mode, so it gets the source DAO even in cloud
     * mode, and in cloud mode every other type, Target included, gets the cloud DAO. Outside cloud
     * mode only Source and Target are mapped; any other constant falls through the empty default
     * to the exception.
     */
    public AbstractAgentDao getDaoForAgent(AgentType agentType) {
        logger.debug("getDaoForAgent {}", agentType);
        if (agentType == AgentType.Mirror) {
            return this.srcDao;
        } else if (isCloudMode()) {
            return this.cloudDao;
        } else {
            switch (agentType) {
                case Source:
                    return this.srcDao;
                case Target:
                    return this.dstDao;
                default:
            }
        }
        throw new AccServerException("Could not identify Dao instance for Agent type: " + agentType.name());
    }

    /**
     * Goes through getDao, so in cloud mode the agent is read from the cloud DAO rather than the
     * source DAO.
     */
    public Agent getSourceAgent(String agentId) {
        AbstractAgentDao dao = getDao(AgentType.Source);
        return dao.getAgent(agentId);
    }

    /**
     * Removes agents with a non-null mirror status in both modes, unlike getSourceAgentsByHost,
     * which filters only outside cloud mode.
     */
    public List<? extends Agent> getAllSourceAgents() {
        AbstractAgentDao dao = getDao(AgentType.Source);
        List<Agent> all = dao.getAllAgents();
        return all.stream().filter(a-> a.getMirrorStatus()==null).collect(Collectors.toList());
    }

    /**
     * No mirror-status filter is applied here; the DAO's full list is returned as is.
     */
    public List<? extends Agent> getAllTargetAgents() {
        AbstractAgentDao dao = getDao(AgentType.Target);
        return dao.getAllAgents();
    }

    /**
     * Used by getTargetHost; a null result from the DAO is returned as is.
     */
    public Agent getTargetAgent(String agentId) {
        AbstractAgentDao dao = getDao(AgentType.Target);
        return dao.getAgent(agentId);
    }

    /**
     * Same routing as the public getDaoForAgent(AgentType) without the debug logging: Mirror gives
     * the source DAO, cloud mode gives the cloud DAO for any other type, then Source and Target
     * map to their own DAOs. Only the agent getters in this class call it.
     */
    private AbstractAgentDao getDao(AgentType agentType) {
        if (agentType == AgentType.Mirror) {
            return this.srcDao;
        } else {
            if(isCloudMode())
                return this.cloudDao;
            if (agentType == AgentType.Source) {
                return this.srcDao;
            } else if (agentType == AgentType.Target) {
                return this.dstDao;
            }
        }
        throw new AccServerException("Could not identify Dao instance for Agent type: " + agentType.name());
    }

    /**
     * Returns whichever source DAO is current, which may be one installed by setSrcDao rather than
     * the injected one.
     */
    public SrcAgentDao getSrcDao() {
        return srcDao;
    }

    /**
     * Replaces the DAO used by every source-side and Mirror route from the next call on, including
     * getDaoForAgent results for GiAgent classes; the cloud and target DAOs are unaffected.
     */
    public void setSrcDao(SrcAgentDao srcDao) {
        this.srcDao = srcDao;
    }
}
