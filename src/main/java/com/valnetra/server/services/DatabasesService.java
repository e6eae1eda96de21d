/*
 * Creates, reads, updates and deletes source database records through DaoAgentService. Only
 * administrators may change them, and validate checks each change for a known type, an existing
 * agent and a unique name. Mirroring ties in at two points. On a mirror, a create that carries
 * mirror parameters also registers, through LvmService, the golden image volume and snapshot
 * already received from the master. On update, clearing or setting a mirror status makes
 * MirroringService disable mirroring or start the initial full send. Before a delete, LvmService
 * is asked whether a golden image exists or is being made.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.enums.MirroringDisableOverrideAction;
import com.valnetra.server.enums.SnapshotMirrorType;
import com.valnetra.server.enums.SourceDatabaseType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.exceptions.ResourceLockException;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.MirrorParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.representation.request.SourceDatabaseRequest;
import com.valnetra.server.utils.Utils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The source databases behind the golden images; only an administrator changes them. */
@Singleton
public class DatabasesService {

    private final static Logger logger = LoggerFactory.getLogger(DatabasesService.class);

    private final DaoAgentService daoAgentService;
    private final SettingsService settingsService;
    private final LvmService lvmService;
    private final MirroringService mirroringService;

    @Inject
    public DatabasesService(DaoAgentService daoAgentService, SettingsService settingsService, LvmService lvmService, MirroringService mirroringService) {
        this.daoAgentService = daoAgentService;
        this.settingsService = settingsService;
        this.lvmService = lvmService;
        this.mirroringService = mirroringService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public SourceDatabase getSourceDatabase(String sourceDatabaseId) {
        // A null lookup becomes a 404 through NotFoundException.
        SourceDatabase sourceDatabase = daoAgentService.getSourceDatabase(sourceDatabaseId);
        if (Objects.isNull(sourceDatabase)) {
            throw new NotFoundException(MessageFormat.format("Source database with ID ''{0}'' was not found", sourceDatabaseId));
        }
        return sourceDatabase;
    }

    public List<SourceDatabase> getSourceDatabasesByAgent(String agentId) {
        // Does not check that the agent exists.
        return daoAgentService.getSourceDatabasesByAgent(agentId);
    }

    /** On a mirror, one with mirror parameters (sent by the master) is stored under tdeId with its golden image and snapshot. */
    public SourceDatabase createSourceDatabase(SourceDatabaseRequest request, AuthInfo authInfo) throws ConflictException, ResourceLockException {
        // Checked first, so a non-admin call never reaches validation or the DAO.
        checkAdmin(authInfo);
        // The id is always chosen here, never by the caller.
        if (!Utils.isEmpty(request.getId())) {
            throw new IllegalArgumentException("ID parameter should be null for a new Source Database");
        }
        validate(request, null);
        MirrorParameters mirrorParameters = request.getMirrorParameters();
        // Mirror parameters sent to an instance that is not a mirror are ignored, and the record
        // gets a fresh id like any other.
        boolean mirrored = mirrorParameters != null && lvmService.isMirrorMode();
        // On a mirror the master's tdeId is reused, so both sides refer to the database by the
        // same id.
        request.setId(mirrored ? mirrorParameters.getTdeId() : settingsService.getNewId());
        // The record is stored before the golden image is made, so if createMirroredGoldenImage
        // throws, the source database stays stored without it.
        daoAgentService.addSourceDatabase(request);
        if (mirrored) {
            createMirroredGoldenImage(request, mirrorParameters, authInfo);
        }
        // Read back, so the answer is what the DAO stored.
        return getSourceDatabase(request.getId());
    }

    /**
     * Writes every field of the request over the stored record. Clearing a mirror status first disables the mirroring
     * of this database (with the override, if given); on a master, setting one starts its initial full send.
     */
    public void updateSourceDatabase(SourceDatabaseRequest request, MirroringDisableOverrideAction overrideAction, AuthInfo authInfo) throws Exception {
        checkAdmin(authInfo);
        // An unknown id fails with NotFoundException before any validation.
        SourceDatabase stored = getSourceDatabase(request.getId());
        // The record's own id is passed, so keeping its current name is not a conflict.
        validate(request, request.getId());
        // Disabling runs before the update, so if it throws, the stored mirror status is left as
        // it was.
        if (stored.getMirrorStatus() != null && request.getMirrorStatus() == null) {
            mirroringService.handleMirroringDisable(overrideAction, "Bearer " + authInfo.getToken(), request.getId());
        }
        daoAgentService.updateSourceDatabase(request);
        // Compared with the record read before the update. The full send starts only after the new
        // status is stored, and only on a master.
        if (stored.getMirrorStatus() == null && request.getMirrorStatus() != null && lvmService.isMasterMode()) {
            mirroringService.triggerInitialFullSend(request.getId());
        }
    }

    /** Refused while a golden image of the database exists or is being created. */
    public void deleteSourceDatabase(String sourceDatabaseId, AuthInfo authInfo) {
        checkAdmin(authInfo);
        SourceDatabase sourceDatabase = getSourceDatabase(sourceDatabaseId);
        // Either state blocks the delete, so a golden image still being built cannot lose its
        // source database.
        if (lvmService.isGiCreatedFor(sourceDatabaseId) || lvmService.isGiCreating(sourceDatabaseId)) {
            throw new AccServerException(MessageFormat.format("Source database ''{0}'' has a golden image and can not be deleted", sourceDatabase.getName()));
        }
        daoAgentService.deleteSourceDatabase(sourceDatabaseId);
        logger.info("Source database {} deleted by {}", sourceDatabaseId, authInfo.getUsername());
    }

    /** The golden image the master sent (dataset pool/volumeId, received already) and its snapshot, MIRRORED. */
    private void createMirroredGoldenImage(SourceDatabase db, MirrorParameters mirrorParameters, AuthInfo authInfo) throws ResourceLockException {
        // A database type that is not a VolumeType name falls back to GI_LIVE for the volume.
        String type = EnumUtils.isValidEnum(VolumeType.class, db.getType()) ? db.getType() : VolumeType.GI_LIVE.name();
        // The volume takes the source database's id and name, and the master's volume id, so it
        // matches the dataset already received.
        lvmService.createMirrorVolume(new Volume(null, db.getId(), type, db.getName(), "", null, null, null, null), authInfo, mirrorParameters.getVolumeId());
        // For example, pool tank, volume v1 and snapshot s1 give the name Snapshot_s1 and the
        // dataset tank/v1@s1.
        Snapshot snapshot = new Snapshot(null, mirrorParameters.getVolumeId(), "Snapshot_" + mirrorParameters.getSnapshotId(), "",
                mirrorParameters.getPoolName() + "/" + mirrorParameters.getVolumeId() + "@" + mirrorParameters.getSnapshotId());
        snapshot.setMirrorStatus(SnapshotMirrorType.MIRRORED.name());
        // The snapshot is marked MIRRORED before it is stored, and the master's database size is
        // stored with it.
        lvmService.createMirrorSnapshot(snapshot, mirrorParameters.getDbSize(), authInfo.getToken());
    }

    /** A known type and agent, and unless forced a name no other source database has. */
    private void validate(SourceDatabaseRequest request, String id) throws ConflictException {
        if (!EnumUtils.isValidEnum(SourceDatabaseType.class, request.getType())) {
            throw new IllegalArgumentException(MessageFormat.format("Unknown source database type ''{0}''", request.getType()));
        }
        if (Objects.isNull(daoAgentService.getSourceAgent(request.getAgentId()))) {
            throw new IllegalArgumentException(MessageFormat.format("Agent with ID ''{0}'' was not found", request.getAgentId()));
        }
        SourceDatabase other = daoAgentService.getSourceDatabaseByName(request.getName());
        // With force the name check is skipped. Otherwise a name held by another id is a conflict,
        // while one held by the same id passes. On create the id is null, so any match conflicts.
        if (!request.isForce() && Objects.nonNull(other) && !other.getId().equals(id)) {
            throw new ConflictException(MessageFormat.format("Source database with name ''{0}'' already exists", request.getName()));
        }
    }

    private static void checkAdmin(AuthInfo authInfo) {
        // Applied to create, update and delete, but not to reads.
        if (!authInfo.isAdmin()) {
            throw new AccServerException(MessageFormat.format("The user ''{0}'' haven`t permissions to manage source databases", authInfo.getUsername()));
        }
    }
}
