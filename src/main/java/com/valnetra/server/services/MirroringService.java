/*
 * Replicates database volumes from a Master host to a Mirror host by piping ZFS send streams over
 * SSH, and drives the Mirror's REST API through a local SSH port-forward. Public triggers start
 * one background thread per source database (full send, re-sync) or per GI volume (incremental
 * send) and register it in a concurrent map, so that aborts and shutdown can set its flag and
 * interrupt it. Settings are stored as key/value properties; saving them for the Master role first
 * checks the pairing and registers an agent on the Mirror. Disabling branches on the stored role
 * and on the override action, either deleting or keeping the mirrored data. Snapshot and
 * source-database mirror statuses track progress, and the latest sent snapshot stays DELETE-locked
 * as the base for the next incremental send.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.dao.DaoAgentService;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.EventSeverity;
import com.valnetra.server.enums.HttpProtocol;
import com.valnetra.server.enums.LockActionEnum;
import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.enums.MirroringDisableOverrideAction;
import com.valnetra.server.enums.MirroringRole;
import com.valnetra.server.enums.SnapshotMirrorType;
import com.valnetra.server.enums.SourceDatabaseMirrorType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ConflictException;
import com.valnetra.server.managed.LockManager;
import com.valnetra.server.managed.broadcast.BroadcastManager;
import com.valnetra.server.managed.broadcast.BroadcastMessage;
import com.valnetra.server.model.Agent;
import com.valnetra.server.model.AuthInfo;
import com.valnetra.server.model.Event;
import com.valnetra.server.model.LockObject;
import com.valnetra.server.model.LogHistory;
import com.valnetra.server.model.MirrorParameters;
import com.valnetra.server.model.Snapshot;
import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeTree;
import com.valnetra.server.model.representation.request.MirrorServerSettings;
import com.valnetra.server.model.representation.request.MirroringParameters;
import com.valnetra.server.utils.CommandLineExecutorUtils;
import com.valnetra.server.utils.UnirestUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;

import io.dropwizard.lifecycle.Managed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.inject.Provider;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.UnirestInstance;
import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Dropwizard Managed, so start opens the tunnel when the server starts (if the settings
 * allow it) and stop cancels tracked work before shutdown.
 */
public class MirroringService implements Managed {
    private static final Logger logger = LoggerFactory.getLogger(MirroringService.class);

    /**
     * Shared Jackson mapper used to build JSON request bodies and to turn model objects into trees
     * with valueToTree and putPOJO.
     */
    private final ObjectMapper mapper = ServerApp.getObjectMapper();

    /**
     * Connect timeout given to every Unirest instance created for a Mirror call; those instances
     * are built without retries, so one slow attempt fails the call.
     */
    private final static int MIRROR_CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Total wait for the forwarded port to accept connections. Each failed round spends up to 200
     * ms connecting plus 200 ms sleeping, so 15 s allows roughly 37 to 75 rounds.
     */
    private final static int SSH_TUNNEL_READY_TIMEOUT_MS = 15_000;
    private final static int SSH_TUNNEL_POLL_INTERVAL_MS = 200;

    private final SettingsService settingsService;
    private final DaoAgentService daoAgentService;
    private final VolumeDao volumeDao;
    private final LogService logService;
    private final PoolService poolService;
    private final BroadcastManager broadcastManager;
    private final LockManager lockManager;
    private final Provider<LvmService> lvmServiceProvider;
    private final Provider<DatabasesService> databasesServiceProvider;
    private final Provider<AgentsService> agentsServiceProvider;
    private final AuthenticationService authenticationService;
    private final EventService eventService;

    // Single SSH tunnel process management
    private volatile Process sshTunnelProcess;
    /**
     * Waiter thread for the current tunnel process; this field and sshTunnelProcess are written
     * under tunnelLock but are volatile, so isSshTunnelRunning can read them without the lock.
     */
    private volatile Thread sshTunnelThread;
    /**
     * Guards tunnel start, stop and the waiter's cleanup, so that two callers cannot both launch
     * an ssh process.
     */
    private final Object tunnelLock = new Object();

    /**
     * Pairs a worker thread with an abort flag. Aborters set the flag before interrupting, so that
     * the worker's catch block can tell a user abort from a real failure.
     */
    static class MirroringOperation {
        final Thread thread;
        final AtomicBoolean aborted = new AtomicBoolean(false);

        MirroringOperation(Thread thread) {
            this.thread = thread;
        }
    }

    /**
     * Keyed by source database id; holds Initial Full Send and Re-sync workers, and
     * triggerIncrementalSend refuses to start while an entry exists for the volume's parent
     * database.
     */
    private final ConcurrentHashMap<String, MirroringOperation> activeSrcDbOps = new ConcurrentHashMap<>();
    /**
     * Keyed by GI volume id; holds Incremental Send workers. triggerAbortSend looks them up by
     * that same id.
     */
    private final ConcurrentHashMap<String, MirroringOperation> activeVolumeOps = new ConcurrentHashMap<>();
    /**
     * Maps an anchor snapshot id to the DELETE lock key taken after a successful send; the entry
     * is removed and the lock released when a newer snapshot becomes the anchor.
     */
    private final ConcurrentHashMap<String, String> mirroredSnapshotLockKeys = new ConcurrentHashMap<>();

    private static final String MIRRORING_COMPONENT = "Mirroring Service";
    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Re-sync polling cadence: each poll first sleeps 5 s. With a 30 s no-progress limit, a
     * stalled deletion fails at about the sixth or seventh poll.
     */
    private static final int RESYNC_POLL_INTERVAL_MS = 5_000;
    private static final int RESYNC_NO_CHANGE_TIMEOUT_MS = 30_000;

    /**
     * Both patterns are applied with matches(), so the whole value must fit. A leading hyphen is
     * rejected, so the username cannot be read by ssh as an option.
     */
    private static final Pattern SSH_USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_.][A-Za-z0-9_.-]*");
    /**
     * Allows IPv6 forms with colons and a percent zone: "fe80::1%eth0" matches because 'f' is
     * allowed first and every later character is in the second class. '@', spaces and quotes are
     * rejected.
     */
    private static final Pattern SSH_HOSTNAME_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9.:%-]*");

    /**
     * Guice constructor. Three services come in as Providers and are resolved with get() only at
     * the point of use.
     */
    @Inject
    public MirroringService(SettingsService settingsService, DaoAgentService daoAgentService, VolumeDao volumeDao,
                            LogService logService, PoolService poolService, BroadcastManager broadcastManager,
                            LockManager lockManager, Provider<LvmService> lvmServiceProvider,
                            Provider<DatabasesService> databasesServiceProvider,
                            Provider<AgentsService> agentsServiceProvider,
                            AuthenticationService authenticationService, EventService eventService) {
        this.settingsService = settingsService;
        this.daoAgentService = daoAgentService;
        this.volumeDao = volumeDao;
        this.logService = logService;
        this.poolService = poolService;
        this.broadcastManager = broadcastManager;
        this.lockManager = lockManager;
        this.lvmServiceProvider = lvmServiceProvider;
        this.databasesServiceProvider = databasesServiceProvider;
        this.agentsServiceProvider = agentsServiceProvider;
        this.authenticationService = authenticationService;
        this.eventService = eventService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    // ======================== Static helpers ========================

    public static String toMirrorId(final String volumeId) {
        // Replaces the first character of the volume id with "m": "v123" becomes "m123", and a
        // one-character id yields "m". Null or empty input throws instead of failing on substring.
        if (volumeId == null || volumeId.isEmpty()) {
            throw new AccServerException("Volume ID must not be empty for mirror ID conversion");
        }
        return "m" + volumeId.substring(1);
    }

    public static String generateMirrorId() {
        // Always 10 characters: "m" followed by 9 random digits, leading zeros included.
        return "m" + RandomStringUtils.randomNumeric(9);
    }

    // ======================== Lifecycle ========================

    @Override
    public void start() {
        // Failure is only logged at debug, so server startup goes on without a tunnel when the
        // role is not Master or the settings are missing; the send and disable paths start the
        // tunnel on demand.
        try {
            startSshTunnel();
        } catch (Exception e) {
            logger.debug("SSH tunnel not started on init: {}", e.getMessage());
        }
    }

    /**
     * Each tracked operation is first marked failed in the database, then flagged and interrupted.
     * Because both maps are cleared right away, a worker whose interrupted command then throws
     * finds no entry in its catch block and records a failure rather than an abort.
     */
    @Override
    public void stop() {
        logger.info("MirroringService stopping — cancelling all active mirroring operations");
        activeSrcDbOps.forEach((srcDbId, op) -> {
            try {
                daoAgentService.updateSourceDatabaseMirrorStatus(srcDbId, SourceDatabaseMirrorType.MIRRORING_FAILED.name());
            } catch (Exception e) {
                logger.warn("Failed to set MIRRORING_FAILED for srcDb {} on shutdown: {}", srcDbId, e.getMessage());
            }
            op.aborted.set(true);
            op.thread.interrupt();
        });
        activeSrcDbOps.clear();
        activeVolumeOps.forEach((volumeId, op) -> {
            try {
                // For volume operations only snapshots still in MIRRORING are switched to
                // MIRRORING_FAILED; snapshots in any other status keep it.
                List<Snapshot> snapshots = volumeDao.getSnapshotsByParentId(volumeId);
                for (Snapshot s : snapshots) {
                    if (SnapshotMirrorType.MIRRORING.name().equals(s.getMirrorStatus())) {
                        volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.MIRRORING_FAILED.name());
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to set MIRRORING_FAILED for volume {} on shutdown: {}", volumeId, e.getMessage());
            }
            op.aborted.set(true);
            op.thread.interrupt();
        });
        activeVolumeOps.clear();
        stopSshTunnel();
        logger.info("MirroringService stopped");
    }

    // =========================== Public API ===============================

    public void triggerInitialFullSend(String sourceDatabaseId) {
        // Fast early exit only; the putIfAbsent below is what keeps two concurrent calls from both
        // starting a worker.
        if (activeSrcDbOps.containsKey(sourceDatabaseId)) {
            logger.info("Initial Full Send already running for srcDb {}, skipping", sourceDatabaseId);
            return;
        }

        // Worker body. The status goes to MIRRORING before any lookups, and it falls back to
        // AWAITING_MIRRORING, without a log history entry, when there is no GI volume or no
        // snapshot to send.
        Thread thread = new Thread(() -> {
            LogHistory logHistory = null;
            try {
                logger.info("Initial Full Send started for srcDb {}", sourceDatabaseId);
                daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.MIRRORING.name());
                broadcastWebsocketRefreshTreeCommand();

                Volume giVolume = findGiVolume(sourceDatabaseId);
                if (giVolume == null) {
                    logger.info("No GI volume found for srcDb {}, skipping Initial Full Send", sourceDatabaseId);
                    daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.AWAITING_MIRRORING.name());
                    broadcastWebsocketRefreshTreeCommand();
                    return;
                }

                // Only the newest snapshot is sent in full; it becomes the anchor for later
                // incremental sends.
                Snapshot latestSnapshot = volumeDao.getLatestSnapshotByParentId(giVolume.getId());
                if (latestSnapshot == null) {
                    logger.info("No snapshots found for GI volume {}, skipping Initial Full Send", giVolume.getId());
                    daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.AWAITING_MIRRORING.name());
                    broadcastWebsocketRefreshTreeCommand();
                    return;
                }

                // The log history is attached to the GI volume id, and addLogLine appends
                // timestamped lines to its content as the send goes on.
                logHistory = LogHistory.builder()
                    .id(settingsService.getNewId())
                    .objectId(giVolume.getId())
                    .operation("Initial Full Volume Send")
                    .uiCaption("Mirroring Info")
                    .status(LogStatusEnum.IN_PROGRESS)
                    .content("")
                    .build();
                logService.addLogHistory(logHistory);

                // performFullSend sets the MIRRORED statuses and the anchor lock itself; any
                // exception, including one caused by an abort interrupt, goes to
                // handleMirroringError.
                performFullSend(sourceDatabaseId, giVolume, latestSnapshot, logHistory);

                addLogLine(logHistory, "Initial Full Send completed successfully");
                logHistory.setStatus(LogStatusEnum.OK);
                logService.updateLogHistoryStatus(logHistory);
                logger.info("Initial Full Send completed successfully for srcDb {}", sourceDatabaseId);
                createMirroringEvent(MessageFormat.format("Initial Full Volume Send for source database ''{0}'' completed successfully", sourceDatabaseId), EventSeverity.INFO, "Initial Full Volume Send", sourceDatabaseId, BroadcastMessage.Status.COMPLETE);
            } catch (Exception e) {
                handleMirroringError(sourceDatabaseId, logHistory, "Initial Full Send", e);
            } finally {
                // The map entry is removed only after handleMirroringError has run, because that
                // handler reads the entry's abort flag to choose between ABORTED and
                // MIRRORING_FAILED.
                activeSrcDbOps.remove(sourceDatabaseId);
            }
        }, "initial-send-" + sourceDatabaseId);

        // The check above is repeated atomically here, so of two concurrent calls only one starts.
        if (activeSrcDbOps.putIfAbsent(sourceDatabaseId, new MirroringOperation(thread)) == null) {
            // If another call won the race, this thread object is discarded without being started.
            thread.start();
        }
    }

    /**
     * Lookups and preconditions run on the caller's thread and throw to the caller; only the send
     * itself runs in the background. It requires MirrorParameters with a volume id, which only a
     * completed full send writes.
     */
    public void triggerIncrementalSend(String volumeId) {
        if (activeVolumeOps.containsKey(volumeId)) {
            logger.info("Incremental Send already running for volume {}, skipping", volumeId);
            return;
        }

        Volume giVolume = volumeDao.getVolume(volumeId);
        if (giVolume == null) {
            throw new AccServerException(MessageFormat.format("Volume ''{0}'' not found..", volumeId));
        }

        SourceDatabase srcDb = daoAgentService.getSourceDatabase(giVolume.getParentId());
        if (srcDb == null) {
            throw new AccServerException(MessageFormat.format("SourceDatabase ''{0}'' not found for Volume ''{1}''.", giVolume.getParentId(), volumeId));
        }

        // An incremental send needs the mirror dataset that a full send or re-sync creates, so it
        // is skipped while one of those runs for the parent database.
        if (activeSrcDbOps.containsKey(srcDb.getId())) {
            logger.info("Initial Full Send still running for volume {} SourceDatabase {}, skipping", volumeId, srcDb.getId());
            return;
        }

        // The parameters are captured here, before the thread starts, so the worker uses the
        // values present at trigger time.
        MirrorParameters mp = srcDb.getMirrorParameters();
        if (mp == null || StringUtils.isBlank(mp.getVolumeId())) {
            throw new AccServerException(MessageFormat.format("MirrorParameters not found for srcDb ''{0}''. Perform Initial Full Send first.", giVolume.getParentId()));
        }

        // These locals live outside the try so the catch and finally blocks can tell how far the
        // send got and what to clean up.
        Thread thread = new Thread(() -> {
            LogHistory logHistory = null;
            List<Snapshot> affectedSnapshots = new ArrayList<>();
            String targetLockKey = null;
            boolean zfsSendSucceeded = false;
            String mirrorSnapshotPathForCleanup = null;
            MirrorServerSettings settingsForCleanup = null;
            try {
                logHistory = LogHistory.builder()
                    .id(settingsService.getNewId())
                    .objectId(volumeId)
                    .operation("Incremental Snapshot Send")
                    .uiCaption("Mirroring Info")
                    .status(LogStatusEnum.IN_PROGRESS)
                    .content("")
                    .build();
                logService.addLogHistory(logHistory);
                logger.info("Incremental Send started for volume {}", volumeId);

                // The code treats the last element as the newest snapshot (the send target) and
                // searches backward from it, so it relies on the list being ordered oldest first.
                List<Snapshot> allSnapshots = volumeDao.getSnapshotsByParentId(volumeId);
                if (allSnapshots.isEmpty()) {
                    logger.info("No snapshots found for volume {}, skipping Incremental Send", volumeId);
                    safeUpdateLogStatus(logHistory, LogStatusEnum.OK);
                    return;
                }

                // Anchor search. Example: statuses [MIRRORED, LATEST_SUCCESSFUL_MIRRORED, null,
                // null] give anchor index 1 and target index 3, and snapshots 2 and 3 become the
                // affected list.
                int anchorIndex = -1;
                for (int i = allSnapshots.size() - 1; i >= 0; i--) {
                    if (SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name().equals(allSnapshots.get(i).getMirrorStatus())) {
                        anchorIndex = i;
                        break;
                    }
                }
                if (anchorIndex == -1) {
                    // Fallback when no LATEST_SUCCESSFUL_MIRRORED exists: the newest MIRRORED or
                    // MIRRORING_FAILED snapshot is used as the base.
                    for (int i = allSnapshots.size() - 1; i >= 0; i--) {
                        String status = allSnapshots.get(i).getMirrorStatus();
                        if (SnapshotMirrorType.MIRRORED.name().equals(status)
                            || SnapshotMirrorType.MIRRORING_FAILED.name().equals(status)) {
                            anchorIndex = i;
                            break;
                        }
                    }
                }
                if (anchorIndex == -1) {
                    // With no anchor, zfs send -i has no base that exists on both hosts. The log
                    // is set to FAIL and no snapshot status is changed.
                    logger.error("No anchor snapshot found for volume {} (no LATEST_SUCCESSFUL_MIRRORED, MIRRORED, or MIRRORING_FAILED). Cannot perform Incremental Send without a base snapshot on mirror.", volumeId);
                    safeUpdateLog(logHistory, LogStatusEnum.FAIL, "No anchor snapshot found, cannot perform Incremental Send without a base snapshot on mirror");
                    return;
                }

                Snapshot anchor = allSnapshots.get(anchorIndex);
                Snapshot target = allSnapshots.get(allSnapshots.size() - 1);

                // When the newest snapshot is already the anchor, the mirror is current and the
                // log closes OK.
                if (anchor.getId().equals(target.getId())) {
                    logger.info("Anchor and target are the same snapshot {} for volume {}, nothing to send", anchor.getId(), volumeId);
                    safeUpdateLogStatus(logHistory, LogStatusEnum.OK);
                    return;
                }

                // When the Mirror side has cleared the TDE's mirror status, only the target is
                // marked failed and the database MIRRORING_FAILED; the helper has already failed
                // the log and refreshed the tree.
                if (!isMirrorTdeStillMirrored(mp, logHistory)) {
                    markSnapshotsAsFailed(Collections.singletonList(target));
                    safeUpdateSrcDbMirrorStatus(srcDb.getId(), SourceDatabaseMirrorType.MIRRORING_FAILED.name());
                    return;
                }

                // Everything after the anchor up to and including the target; this is the set
                // shown as MIRRORING and later marked MIRRORED, ABORTED or failed.
                affectedSnapshots = new ArrayList<>(allSnapshots.subList(anchorIndex + 1, allSnapshots.size()));
                // The target is DELETE-locked for the length of the send; the finally block
                // releases this key unless it was handed over below.
                targetLockKey = lockSnapshotForMirroring(target.getId());

                // Snapshots must be in MIRRORING for triggerAbortSend to find and signal this
                // worker, so the statuses are set before any network or ZFS work.
                for (Snapshot s : affectedSnapshots) {
                    volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.MIRRORING.name());
                }
                daoAgentService.updateSourceDatabaseMirrorStatus(srcDb.getId(), SourceDatabaseMirrorType.MIRRORING.name());
                broadcastWebsocketRefreshTreeCommand();

                MirroringParameters params = retrieveMirroringParameters();
                MirrorServerSettings settings = params.getMirrorServerSettings();
                if (settings == null) {
                    throw new AccServerException("Mirror Server Settings are not configured");
                }
                // Settings are re-read and the tunnel is started on demand, because every Mirror
                // REST call below goes through the forwarded local port.
                if (!isSshTunnelRunning()) {
                    startSshTunnelWithSettings(settings);
                }

                String baseUrl = buildMirrorBaseUrl(settings);
                String mirrorToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
                // The send is refused unless the remote host reports the MIRROR role.
                validateMirrorRole(baseUrl, mirrorToken);

                String mirrorVolumeId = mp.getVolumeId();
                // Target dataset on the Mirror, pool/volumeId, both taken from the
                // MirrorParameters written by the full send.
                String mirrorVolumePath = mp.getPoolName() + "/" + mirrorVolumeId;

                // The pattern {2,number,#} prints the port without grouping, so 2222 appears as
                // "2222", not "2,222". New host keys are accepted, SSH gives up after 5 s and one
                // attempt, and the remote side runs sudo zfs receive into the existing dataset.
                String command = MessageFormat.format("zfs send -i {0} {1} | ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {2,number,#} {3}@{4} sudo zfs receive {5}", anchor.getSourcePath(), target.getSourcePath(), settings.getSshPort(), settings.getSshUsername(), settings.getHostname(), mirrorVolumePath);

                addLogLine(logHistory, MessageFormat.format("Starting Incremental Send for volume {0}, anchor={1}, target={2}", volumeId, anchor.getId(), target.getId()));
                addLogLine(logHistory, MessageFormat.format("ZFS send command: {0}", command));
                logger.info("Executing Incremental Send for volume {} (anchor={}, target={}): {}", volumeId, anchor.getId(), target.getId(), command);
                String output = CommandLineExecutorUtils.executeCommandLine(command, false);
                addLogLine(logHistory, MessageFormat.format("ZFS send command output: {0}", output));
                addLogLine(logHistory, "ZFS incremental send completed successfully");
                // From here on a later failure means the Mirror holds a snapshot the Master never
                // recorded, so the catch block destroys it. Settings are kept for the destroy
                // command.
                zfsSendSucceeded = true;
                settingsForCleanup = settings;

                // Name of the snapshot as received on the Mirror: the part after the last '@' of
                // the source path, so "pool/v1@s42" gives "s42". A path without '@' falls back to
                // the snapshot id.
                String snapshotName = target.getSourcePath().contains("@") ? target.getSourcePath().substring(target.getSourcePath().lastIndexOf("@") + 1) : target.getId();
                mirrorSnapshotPathForCleanup = mirrorVolumePath + "@" + snapshotName;

                addLogLine(logHistory, MessageFormat.format("Registering virtual Snapshot ''{0}'' on mirror server", target.getName()));
                registerSnapshotOnMirror(mirrorVolumePath, mirrorVolumeId, target, giVolume.getDbSize(), settings);
                addLogLine(logHistory, "Virtual Snapshot registered successfully on mirror");
                addLogLine(logHistory, "Incremental Send completed successfully");
                // The log is closed OK before the status updates; if one of those updates throws,
                // the catch block appends the error and sets FAIL again.
                logHistory.setStatus(LogStatusEnum.OK);
                logService.updateLogHistoryStatus(logHistory);

                // Continuing the example: the old anchor at index 1 and snapshot 2 become
                // MIRRORED, and the target at index 3 becomes LATEST_SUCCESSFUL_MIRRORED. The loop
                // stops before the last affected entry, which is the target.
                volumeDao.updateSnapshotMirrorStatus(anchor.getId(), SnapshotMirrorType.MIRRORED.name());
                for (int i = 0; i < affectedSnapshots.size() - 1; i++) {
                    volumeDao.updateSnapshotMirrorStatus(affectedSnapshots.get(i).getId(), SnapshotMirrorType.MIRRORED.name());
                }
                volumeDao.updateSnapshotMirrorStatus(target.getId(), SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name());
                daoAgentService.updateSourceDatabaseMirrorStatus(srcDb.getId(), SourceDatabaseMirrorType.MIRRORED.name());

                // Lock hand-off. The old anchor's stored key is released; a null key, when none
                // was stored, is ignored by unlockSnapshot.
                String oldAnchorLockKey = mirroredSnapshotLockKeys.remove(anchor.getId());
                unlockSnapshot(oldAnchorLockKey);
                unlockSnapshot(targetLockKey);
                // Lock keys depend only on the snapshot id, so the target's send lock and its new
                // anchor lock share one key. Nulling it keeps the finally block from releasing the
                // anchor lock just taken.
                targetLockKey = null;

                String newAnchorLockKey = lockSnapshotForMirroring(target.getId());
                mirroredSnapshotLockKeys.put(target.getId(), newAnchorLockKey);

                broadcastWebsocketRefreshTreeCommand();
                logger.info("Incremental Send completed successfully for volume {}, anchor={}, target={}", volumeId, anchor.getId(), target.getId());
                createMirroringEvent(MessageFormat.format("Incremental Snapshot Send for snapshot ''{0}'' completed successfully", target.getId()), EventSeverity.INFO, "Incremental Snapshot Send", target.getId(), BroadcastMessage.Status.COMPLETE);
            } catch (Exception e) {
                // Only the received snapshot is destroyed (no -r), leaving the mirror dataset and
                // earlier snapshots in place.
                if (zfsSendSucceeded && mirrorSnapshotPathForCleanup != null && settingsForCleanup != null) {
                    addLogLine(logHistory, MessageFormat.format("Error after ZFS send, cleaning up mirror snapshot: {0}", mirrorSnapshotPathForCleanup), "WARN");
                    try {
                        String destroyCmd = MessageFormat.format("ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} sudo zfs destroy {3}", settingsForCleanup.getSshPort(), settingsForCleanup.getSshUsername(), settingsForCleanup.getHostname(), mirrorSnapshotPathForCleanup);
                        logger.info("Destroying orphaned mirror snapshot: {}", destroyCmd);
                        CommandLineExecutorUtils.executeCommandLine(destroyCmd, false);
                        addLogLine(logHistory, "Orphaned mirror snapshot destroyed successfully");
                    } catch (Exception cleanupEx) {
                        logger.warn("Failed to destroy orphaned mirror snapshot '{}': {}", mirrorSnapshotPathForCleanup, cleanupEx.getMessage());
                        addLogLine(logHistory, MessageFormat.format("Warning: failed to destroy orphaned mirror snapshot: {0}", cleanupEx.getMessage()), "WARN");
                    }
                }
                // The entry is still in the map here because removal happens in finally, so the
                // abort flag set by triggerAbortSend or stop is visible.
                MirroringOperation op = activeVolumeOps.get(volumeId);
                boolean wasAborted = op != null && op.aborted.get();
                // The event points at the target snapshot when the affected list was built,
                // otherwise at the volume.
                String eventObjectId = !affectedSnapshots.isEmpty() ? affectedSnapshots.get(affectedSnapshots.size() - 1).getId() : volumeId;
                if (wasAborted) {
                    logger.info("Incremental Send aborted by user for volume {}", volumeId);
                    addLogLine(logHistory, "Incremental Send aborted by user", "WARN");
                    markSnapshotsAsAborted(affectedSnapshots);
                    safeUpdateSrcDbMirrorStatus(srcDb.getId(), SourceDatabaseMirrorType.ABORTED.name());
                    createMirroringEvent(MessageFormat.format("Incremental Snapshot Send for volume ''{0}'' was aborted by user", volumeId), EventSeverity.INFO, "Incremental Snapshot Send", eventObjectId, BroadcastMessage.Status.ERROR);
                } else {
                    logger.error("Incremental Send failed for volume {}: {}", volumeId, e.getMessage());
                    addLogLine(logHistory, MessageFormat.format("Incremental Send failed: {0}", e.getMessage()), "ERROR");
                    markSnapshotsAsFailed(affectedSnapshots);
                    safeUpdateSrcDbMirrorStatus(srcDb.getId(), SourceDatabaseMirrorType.MIRRORING_FAILED.name());
                    createMirroringEvent(MessageFormat.format("Incremental Snapshot Send for volume ''{0}'' failed: {1}", volumeId, e.getMessage()), EventSeverity.ERROR, "Incremental Snapshot Send", eventObjectId, BroadcastMessage.Status.ERROR);
                }
                if (logHistory != null) {
                    logHistory.setStatus(LogStatusEnum.FAIL);
                    logService.updateLogHistoryStatus(logHistory);
                }
                broadcastWebsocketRefreshTreeCommand();
            } finally {
                // Releases the per-send lock when the hand-off did not happen (on success it is
                // already null), then frees the volume slot for the next trigger.
                unlockSnapshot(targetLockKey);
                activeVolumeOps.remove(volumeId);
            }
        }, "incremental-send-" + volumeId);

        activeVolumeOps.put(volumeId, new MirroringOperation(thread));
        thread.start();
    }

    /**
     * Takes a GI volume id, reaches the parent database, and signals both kinds of work. It only
     * sets flags and interrupts threads; the workers update statuses and logs when they notice.
     */
    public void triggerAbortSend(String giVolumeId) {
        boolean abortedAny = false;
        Volume giVolume = volumeDao.getVolume(giVolumeId);
        if (giVolume == null) {
            logger.warn("GI volume '{}' not found", giVolumeId);
            return;
        }
        SourceDatabase srcDb = daoAgentService.getSourceDatabase(giVolume.getParentId());
        if (srcDb == null) {
            logger.warn("TDE '{}' not found", giVolume.getParentId());
            return;
        }

        // Full send and re-sync are tracked by database id, so the parent database is used for
        // this lookup.
        final MirroringOperation srcDbOp = activeSrcDbOps.get(srcDb.getId());
        if (srcDbOp != null) {
            logger.info("Aborting Initial Full Send for giVolumeId {}", giVolumeId);
            srcDbOp.aborted.set(true);
            srcDbOp.thread.interrupt();
            abortedAny = true;
        }

        List<Snapshot> allSnapshots = volumeDao.getSnapshotsByParentId(giVolumeId);
        if (allSnapshots.isEmpty()) {
            return;
        }

        // The incremental worker is signalled only while at least one snapshot is in MIRRORING;
        // the loop signals the same map entry once per such snapshot.
        List<Snapshot> snapshotsToAbort = allSnapshots.stream().filter(snapshot -> SnapshotMirrorType.MIRRORING.name().equals(snapshot.getMirrorStatus())).collect(Collectors.toList());
        for (Snapshot snapshotToAbort : snapshotsToAbort) {
            // Incremental operations are tracked by GI volume id
            final MirroringOperation volumeOp = activeVolumeOps.get(giVolumeId);
            if (volumeOp != null) {
                logger.info("Aborting Incremental Send for snapshot {}", snapshotToAbort.getId());
                volumeOp.aborted.set(true);
                volumeOp.thread.interrupt();
                abortedAny = true;
            }
        }

        // An event is recorded only when some operation was actually signalled.
        if (abortedAny) {
            createMirroringEvent(MessageFormat.format("Mirroring operation for GI ''{0}'' abort requested", giVolumeId), EventSeverity.INFO, "Abort Mirroring", giVolumeId, BroadcastMessage.Status.COMPLETE);
        }
    }

    public boolean isSrcDbOperationActive(final String sourceDatabaseId) {
        // Returns false for a null id instead of calling containsKey, which would throw on a
        // ConcurrentHashMap.
        return sourceDatabaseId != null && activeSrcDbOps.containsKey(sourceDatabaseId);
    }

    /**
     * Database entries are mapped to their GI volume because triggerAbortSend takes a GI volume
     * id; volume entries are already keyed that way. The fixed 2 s sleep gives workers time to
     * react, but does not confirm they ended.
     */
    private void cancelAllMirroringOperations() {
        logger.info("Cancelling all active mirroring operations before disable");
        for (String id : activeSrcDbOps.keySet()) {
            Optional.ofNullable(findGiVolume(id)).ifPresent(giVolume -> triggerAbortSend(giVolume.getId()));
        }
        for (String id : activeVolumeOps.keySet()) {
            triggerAbortSend(id);
        }
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ======================== SSH Tunnel lifecycle ========================

    public boolean isSshTunnelRunning() {
        // The volatile field is read once, so the null check and isAlive use the same Process.
        Process p = sshTunnelProcess;
        return p != null && p.isAlive();
    }

    /**
     * Start the SSH tunnel using the mirror server settings persisted in Settings.
     * Requires the Master mirroring role with configured Mirror Server Settings.
     */
    public void startSshTunnel() throws Exception {
        // Requires the Master role with stored server settings; any other combination throws,
        // which start() logs and ignores.
        MirroringParameters params = retrieveMirroringParameters();
        if (params.getMirroringRole() == MirroringRole.MASTER && params.getMirrorServerSettings() != null) {
            startSshTunnelWithSettings(params.getMirrorServerSettings());
            return;
        }
        throw new AccServerException("SSH tunnel can only be started when Mirroring Role is Master with configured Mirror Server Settings");
    }

    private void startSshTunnelWithSettings(MirrorServerSettings s) throws Exception {
        // Every value interpolated into the ssh command must be present, and the username and
        // hostname must pass the patterns, before the lock is taken.
        if (s.getSshHttpTunnelPort() == null || s.getAppPort() == null || s.getSshPort() == null || StringUtils.isBlank(s.getSshUsername()) || StringUtils.isBlank(s.getHostname())) {
            throw new AccServerException("SSH tunnel requires sshHttpTunnelPort, appPort, sshPort, sshUsername, and hostname");
        }
        validateSshDestination(s);
        synchronized (tunnelLock) {
            if (isSshTunnelRunning()) {
                logger.info("SSH tunnel is already running, skipping");
                return;
            }

            // -N runs no remote command, and -L binds the local tunnel port to localhost:appPort
            // as seen from the mirror host. ExitOnForwardFailure makes ssh exit when the bind
            // fails, which the readiness check sees as a dead process. Example: tunnel 18080, app
            // 8080, ssh 22 gives "ssh -N -L 18080:localhost:8080 ... -p 22 user@host".
            String command = MessageFormat.format("ssh -N -L {0,number,#}:localhost:{1,number,#} -o StrictHostKeyChecking=accept-new -o ExitOnForwardFailure=yes -p {2,number,#} {3}@{4}", s.getSshHttpTunnelPort(), s.getAppPort(), s.getSshPort(), s.getSshUsername(), s.getHostname());
            logger.info("Starting SSH tunnel: {}", command);
            final Process process = CommandLineExecutorUtils.prepareBuilder(command).start();
            // Stored before the readiness wait so that stopSshTunnel can kill this process if the
            // port never answers.
            sshTunnelProcess = process;

            // Waits for the ssh process to exit. It clears the shared fields only if they still
            // point at this process, so an old tunnel exiting late cannot erase a newer one.
            Thread thread = new Thread(() -> {
                try {
                    int exitCode = process.waitFor();
                    logger.info("SSH tunnel process exited with code {}", exitCode);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("SSH tunnel thread interrupted");
                } finally {
                    synchronized (tunnelLock) {
                        if (sshTunnelProcess == process) {
                            sshTunnelProcess = null;
                            sshTunnelThread = null;
                        }
                    }
                }
            }, "ssh-tunnel-thread");
            // Daemon, so a tunnel waiter never keeps the JVM alive.
            thread.setDaemon(true);
            sshTunnelThread = thread;
            thread.start();

            // If the port never answers, the tunnel is stopped before the exception goes on, so a
            // later call starts a new one.
            try {
                // stopSshTunnel takes tunnelLock again from inside this synchronized block, which
                // works because Java monitors are reentrant.
                waitForSshTunnelReady(process, s.getSshHttpTunnelPort(), SSH_TUNNEL_READY_TIMEOUT_MS);
            } catch (AccServerException e) {
                stopSshTunnel();
                throw e;
            }
            logger.info("SSH tunnel started and ready on local port {}", s.getSshHttpTunnelPort());
        }
    }

    /**
     * Child processes are destroyed before the process itself. Interrupting the waiter ends its
     * waitFor, and its finally block then finds the fields already cleared and leaves them alone.
     */
    public void stopSshTunnel() {
        synchronized (tunnelLock) {
            Process p = sshTunnelProcess;
            Thread t = sshTunnelThread;
            if (p == null) {
                logger.info("SSH tunnel is not running, nothing to stop");
                return;
            }
            logger.info("Stopping SSH tunnel");
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            sshTunnelProcess = null;
            if (t != null) {
                t.interrupt();
                sshTunnelThread = null;
            }
        }
    }

    // ======================== Mirroring Parameters API ========================

    private final static String PROPERTY_MIRRORING_ENABLED = "mirroring_enabled";
    /**
     * Property keys in the settings store; the app password is stored encrypted and decrypted on
     * read.
     */
    private final static String PROPERTY_MIRRORING_ROLE = "mirroring_role";
    private final static String PROPERTY_MIRRORING_HOSTNAME = "mirroring_hostname";
    private final static String PROPERTY_MIRRORING_APP_PORT = "mirroring_app_port";
    private final static String PROPERTY_MIRRORING_SSH_PORT = "mirroring_ssh_port";
    private final static String PROPERTY_MIRRORING_SSH_HTTP_TUNNEL_PORT = "mirroring_ssh_http_tunnel_port";
    private final static String PROPERTY_MIRRORING_HTTP_PROTOCOL = "mirroring_http_protocol";
    private final static String PROPERTY_MIRRORING_SSH_USERNAME = "mirroring_ssh_username";
    private final static String PROPERTY_MIRRORING_APP_USER = "mirroring_app_user";
    private final static String PROPERTY_MIRRORING_APP_PASSWORD = "mirroring_app_password";

    /**
     * Order: check the field combinations, then run the disable flow or the cloud check, then pair
     * and register with the Mirror for Master, and only then save properties. A throw at any
     * earlier step saves nothing.
     */
    public MirroringParameters createOrUpdateMirroringParameters(final MirroringParameters params, final MirroringDisableOverrideAction overrideAction, final String token)
        throws Exception {
        final boolean mirroringEnabled = params.isMirroringEnabled();

        // Disabled requires both role and settings to be null; the Mirror role must not carry
        // settings; Master needs every field non-blank and the SSH destination patterns matched.
        if (!mirroringEnabled) {
            if (params.getMirroringRole() != null || params.getMirrorServerSettings() != null) {
                throw new AccServerException("Mirroring Role and Mirror Server Settings must be absent when Mirroring Mode is disabled");
            }
        } else {
            if (params.getMirroringRole() == null) {
                throw new AccServerException("Mirroring Role must be present when Mirroring Mode is enabled");
            }
            if (params.getMirroringRole() == MirroringRole.MIRROR) {
                if (params.getMirrorServerSettings() != null) {
                    throw new AccServerException("Mirror Server Settings must be absent when Mirroring Role is Mirror");
                }
            } else if (params.getMirroringRole() == MirroringRole.MASTER) {
                MirrorServerSettings s = params.getMirrorServerSettings();
                if (s == null || StringUtils.isBlank(s.getHostname()) || s.getAppPort() == null || s.getSshPort() == null || s.getSshHttpTunnelPort() == null || s.getHttpProtocol() == null || StringUtils.isBlank(s.getSshUsername()) || StringUtils.isBlank(s.getAppUser()) || StringUtils.isBlank(s.getAppPassword())) {
                    throw new AccServerException("All Mirror Server Settings fields must be present and non-empty when Mirroring Role is Master");
                }
                validateSshDestination(s);
            }
        }

        // The disable flow runs before "0" is saved, so a ConflictException from it leaves
        // mirroring enabled in storage.
        if (!mirroringEnabled) {
            handleMirroringDisable(overrideAction, token);
        } else if (daoAgentService.isCloudMode()) {
            throw new AccServerException("Separated Networks are not supported in cloud mode");
        }

        if (params.getMirroringRole() == MirroringRole.MASTER) {
            // An all-asterisk password sent back by the UI is replaced with the stored one here,
            // because pairing logs in to the Mirror with it.
            fixPasswordResendAsAsteriskFromUi(params);
            // Ensure SSH tunnel is running when MASTER mode is enabled with settings
            validatePairing(params);
            createOrUpdateMirrorAgentOnMirror(params.getMirrorServerSettings());
        }

        settingsService.saveProperty(PROPERTY_MIRRORING_ENABLED, mirroringEnabled ? "1" : "0");

        // The role is saved only when present. Disabling leaves the old role and server settings
        // in storage, but retrieveMirroringParameters ignores them while the enabled flag is off.
        if (params.getMirroringRole() != null) {
            settingsService.saveProperty(PROPERTY_MIRRORING_ROLE, params.getMirroringRole().name());
        }

        MirrorServerSettings s = params.getMirrorServerSettings();
        if (s != null) {
            settingsService.saveProperty(PROPERTY_MIRRORING_HOSTNAME, s.getHostname());
            settingsService.saveProperty(PROPERTY_MIRRORING_APP_PORT, s.getAppPort().toString());
            settingsService.saveProperty(PROPERTY_MIRRORING_SSH_PORT, s.getSshPort().toString());
            settingsService.saveProperty(PROPERTY_MIRRORING_SSH_HTTP_TUNNEL_PORT, s.getSshHttpTunnelPort().toString());
            settingsService.saveProperty(PROPERTY_MIRRORING_HTTP_PROTOCOL, s.getHttpProtocol().name());
            settingsService.saveProperty(PROPERTY_MIRRORING_SSH_USERNAME, s.getSshUsername());
            settingsService.saveProperty(PROPERTY_MIRRORING_APP_USER, s.getAppUser());
            // Example: "******" becomes empty after stripping '*', so it counts as unchanged and
            // the stored value stays; "abc*" counts as changed and is encrypted and saved; a blank
            // password stores an empty string.
            if (StringUtils.isNotBlank(s.getAppPassword())) {
                boolean isPasswordChanged = StringUtils.isNotBlank(s.getAppPassword().replaceAll("\\*", ""));
                if (isPasswordChanged) {
                    settingsService.saveProperty(PROPERTY_MIRRORING_APP_PASSWORD, EncryptionService.encryptDbValueWithBackwardCompatibility(s.getAppPassword()));
                }
            } else {
                settingsService.saveProperty(PROPERTY_MIRRORING_APP_PASSWORD, "");
            }
        }
        // Returns what was read back from storage, so the caller sees the persisted state with the
        // password decrypted.
        return retrieveMirroringParameters();
    }

    private void fixPasswordResendAsAsteriskFromUi(MirroringParameters params) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {

        // Runs only for Master, after the non-blank password check, so getAppPassword is non-null.
        // A value made only of '*' means "keep the saved password", which must already exist.
        boolean isPasswordAsteriskOnly = params.getMirrorServerSettings().getAppPassword().replaceAll("\\*", "").isEmpty();
        if (isPasswordAsteriskOnly) {
            MirroringParameters existingMirroringParameters = retrieveMirroringParameters();
            if (existingMirroringParameters.getMirrorServerSettings() == null) {
                throw new AccServerException("Using all asterisks in a password indicates that a configuration is saved. But it is not currently present.");
            }
            params.getMirrorServerSettings().setAppPassword(existingMirroringParameters.getMirrorServerSettings().getAppPassword());
        }
    }

    public MirroringParameters retrieveMirroringParameters()
        throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        // Four possible shapes: disabled (false, null, null); enabled with no role; MIRROR role
        // with no settings; MASTER with settings. An unknown role string makes valueOf throw
        // IllegalArgumentException.
        boolean enabled = settingsService.getProperty(PROPERTY_MIRRORING_ENABLED, Boolean.class, false);
        if (!enabled) {
            return new MirroringParameters(false, null, null);
        }

        String roleStr = settingsService.getProperty(PROPERTY_MIRRORING_ROLE, String.class, null);
        if (StringUtils.isBlank(roleStr)) {
            return new MirroringParameters(true, null, null);
        }
        MirroringRole role = MirroringRole.valueOf(roleStr);

        if (role == MirroringRole.MIRROR) {
            return new MirroringParameters(true, role, null);
        }

        String hostname = settingsService.getProperty(PROPERTY_MIRRORING_HOSTNAME, String.class, null);
        Integer appPort = settingsService.getProperty(PROPERTY_MIRRORING_APP_PORT, Integer.class, null);
        Integer sshPort = settingsService.getProperty(PROPERTY_MIRRORING_SSH_PORT, Integer.class, null);
        Integer sshHttpTunnelPort = settingsService.getProperty(PROPERTY_MIRRORING_SSH_HTTP_TUNNEL_PORT, Integer.class, null);
        String httpProtocolStr = settingsService.getProperty(PROPERTY_MIRRORING_HTTP_PROTOCOL, String.class, null);
        String sshUsername = settingsService.getProperty(PROPERTY_MIRRORING_SSH_USERNAME, String.class, null);
        String appUser = settingsService.getProperty(PROPERTY_MIRRORING_APP_USER, String.class, null);
        String appPassword = settingsService.getProperty(PROPERTY_MIRRORING_APP_PASSWORD, String.class, null);

        // Blank stored strings become null, so a cleared password reads back as null rather than
        // "", and ports that are not stored read as null.
        MirrorServerSettings settings = new MirrorServerSettings(StringUtils.isNotBlank(hostname) ? hostname : null, appPort, sshPort, sshHttpTunnelPort, StringUtils.isNotBlank(httpProtocolStr) ? HttpProtocol.valueOf(httpProtocolStr) : null, StringUtils.isNotBlank(sshUsername) ? sshUsername : null, StringUtils.isNotBlank(appUser) ? appUser : null, StringUtils.isNotBlank(appPassword) ? EncryptionService.decryptDbValueWithBackwardCompatibility(appPassword) : null);
        return new MirroringParameters(true, role, settings);
    }

    public void validatePairing(final MirroringParameters params) throws Exception {
        final MirrorServerSettings settings = params.getMirrorServerSettings();
        // Repeats the Master completeness check, because validatePairing is public and can be
        // called without going through createOrUpdateMirroringParameters.
        if (settings == null || StringUtils.isBlank(settings.getHostname()) || settings.getAppPort() == null || settings.getSshPort() == null || settings.getSshHttpTunnelPort() == null || settings.getHttpProtocol() == null || StringUtils.isBlank(settings.getSshUsername()) || StringUtils.isBlank(settings.getAppUser()) || StringUtils.isBlank(settings.getAppPassword())) {
            throw new AccServerException("Mirror Server Settings with all fields present are required for pairing validation");
        }
        // Same URL that buildMirrorBaseUrl produces: the Mirror API is reached through the local
        // tunnel port, never through the hostname directly.
        String baseUrl = settings.getHttpProtocol().name().toLowerCase() + "://localhost:" + settings.getSshHttpTunnelPort() + "/api";

        // Step 1: Verify SSH connectivity to the mirror host
        verifySshConnectivity(settings);
        logger.info("Step 1 passed: SSH connectivity to mirror host '{}' verified", settings.getHostname());

        // Step 2: Start SSH tunnel
        startSshTunnelWithSettings(settings);
        logger.info("Step 2 passed: SSH HTTP tunnel established on local port {}", settings.getSshHttpTunnelPort());

        // A failure in steps 3 to 6 stops the tunnel, including one that was already running
        // before this call, since step 2 does not start a new one in that case.
        try {
            // Step 3: Login to mirror server
            String mirrorToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            logger.info("Step 3 passed: Successfully logged in to mirror server at '{}'", baseUrl);

            // Step 4: Check mirror has the same major version as current server
            validateMirrorVersion(baseUrl, mirrorToken);
            logger.info("Step 4 passed: Mirror server major version matches current server");

            // Step 5: Check mirror role is MIRROR
            validateMirrorRole(baseUrl, mirrorToken);
            logger.info("Step 5 passed: Mirror server role confirmed as MIRROR");

            // Step 6: zfs send-receive validation
            validateZfsSendReceive(settings);
            logger.info("Step 6 passed: ZFS send-receive to mirror host '{}' validated successfully", settings.getHostname());
        } catch (Exception e) {
            stopSshTunnel();
            throw e;
        }
    }

    private void waitForSshTunnelReady(final Process process, final int port, final int timeoutMs) {
        // The deadline uses wall-clock time. Each round checks that ssh is still alive, so a
        // failed forward ends the wait early instead of after the full timeout.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        logger.debug("Waiting for SSH tunnel to become ready on localhost:{}", port);
        while (System.currentTimeMillis() < deadline) {
            if (!process.isAlive()) {
                throw new AccServerException(MessageFormat.format("SSH tunnel process exited unexpectedly before local port {0,number,#} became ready", port));
            }
            try (Socket socket = new Socket()) {
                // A successful connect means something now listens on the local port, which ssh
                // does once the -L forward is bound.
                socket.connect(new InetSocketAddress("localhost", port), SSH_TUNNEL_POLL_INTERVAL_MS);
                logger.debug("SSH tunnel is ready on localhost:{}", port);
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(SSH_TUNNEL_POLL_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before throwing, so callers further up can
                    // still see that the thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new AccServerException("Interrupted while waiting for SSH tunnel to become ready");
                }
            }
        }
        throw new AccServerException(MessageFormat.format("SSH tunnel did not become ready on localhost:{0,number,#} within {1,number,#}ms",
                port, timeoutMs));
    }

    // ======================== Helpers ========================

    private static void validateSshDestination(final MirrorServerSettings s) {
        // Both values are pasted into shell commands, so they are limited to the characters the
        // patterns allow. A null username would throw NullPointerException; both callers check for
        // blank values first.
        if (!SSH_USERNAME_PATTERN.matcher(s.getSshUsername()).matches()) {
            throw new AccServerException("SSH username contains unsupported characters");
        }
        if (!SSH_HOSTNAME_PATTERN.matcher(s.getHostname()).matches()) {
            throw new AccServerException("Hostname contains unsupported characters");
        }
    }

    private void safeUpdateSrcDbMirrorStatus(final String srcDbId, final String status) {
        // Swallows database errors so that an error or abort handler can finish its remaining
        // steps when a status write fails.
        try {
            daoAgentService.updateSourceDatabaseMirrorStatus(srcDbId, status);
        } catch (Exception e) {
            logger.warn("Failed to update mirror status for srcDb {}: {}", srcDbId, e.getMessage());
        }
    }

    private void createMirroringEvent(final String message, final EventSeverity severity, final String action, final String objectId, final BroadcastMessage.Status status) {
        try {
            // Events carry the fixed component name and "SYSTEM" as originator; a failure to
            // record one is only logged.
            eventService.createEvent(new Event(message, severity, MIRRORING_COMPONENT, action, objectId, status.name(), "SYSTEM"));
        } catch (Exception e) {
            logger.warn("Failed to create mirroring event: {}", e.getMessage());
        }
    }

    private void broadcastWebsocketRefreshTreeCommand() {
        broadcastWebsocketCommands(Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE));
    }

    private void broadcastWebsocketCommands(final List<BroadcastMessage.Command> commands) {
        try {
            // Sent on the LVM topic with an empty object payload; a broadcast failure never breaks
            // a mirroring operation.
            broadcastManager.addMessage(new BroadcastMessage(BroadcastMessage.Topic.LVM, null, commands, mapper.createObjectNode(), BroadcastMessage.Status.COMPLETE));
        } catch (Exception e) {
            logger.warn("Failed to broadcast REFRESH_TREE: {}", e.getMessage());
        }
    }

    private void markSnapshotsAsFailed(final List<Snapshot> snapshots) {
        // Each snapshot is updated inside its own try, so one failed write does not stop the rest
        // of the list.
        for (Snapshot s : snapshots) {
            try {
                volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.MIRRORING_FAILED.name());
            } catch (Exception e) {
                logger.warn("Failed to set MIRRORING_FAILED for snapshot {}: {}", s.getId(), e.getMessage());
            }
        }
    }

    private void markSnapshotsAsAborted(final List<Snapshot> snapshots) {
        for (Snapshot s : snapshots) {
            try {
                volumeDao.updateSnapshotMirrorStatus(s.getId(), SnapshotMirrorType.ABORTED.name());
            } catch (Exception e) {
                logger.warn("Failed to set ABORTED for snapshot {}: {}", s.getId(), e.getMessage());
            }
        }
    }

    private void safeUpdateLogStatus(final LogHistory logHistory, final LogStatusEnum status) {
        // A null log is ignored, which lets error paths call this before the log history exists.
        if (logHistory == null) {
            return;
        }
        try {
            logHistory.setStatus(status);
            logService.updateLogHistoryStatus(logHistory);
        } catch (Exception e) {
            logger.warn("Failed to update log history status: {}", e.getMessage());
        }
    }

    private void safeUpdateLog(final LogHistory logHistory, final LogStatusEnum status, final String errorMessage) {
        if (logHistory == null) {
            return;
        }
        try {
            // Content is persisted first, then the status, in two separate service calls.
            logHistory.setContent(logHistory.getContent() + "\nError: " + errorMessage);
            logHistory.setStatus(status);
            logService.updateLogHistoryContent(logHistory);
            logService.updateLogHistoryStatus(logHistory);
        } catch (Exception e) {
            logger.warn("Failed to update log history: {}", e.getMessage());
        }
    }

    // ======================== Mirroring Operations ========================

    private Volume findGiVolume(String sourceDatabaseId) {
        // Returns the first volume whose type is a GI type, or null. An unknown type string makes
        // VolumeType.valueOf throw, and that exception is not caught here.
        return volumeDao.getVolumesByParentId(sourceDatabaseId).stream()
            .filter(v -> VolumeType.valueOf(v.getType()).isGiVolume())
            .findFirst()
            .orElse(null);
    }

    private void performFullSend(String sourceDatabaseId, Volume giVolume, Snapshot latestSnapshot, LogHistory logHistory) throws Exception {
        // The snapshot is locked against DELETE before anything else, so it cannot be removed
        // during the stream; finally releases this key unless it was nulled after success.
        String snapshotLockKey = lockSnapshotForMirroring(latestSnapshot.getId());
        boolean zfsSendSucceeded = false;
        String mirrorVolumePath = null;
        MirrorServerSettings settings = null;
        try {
            MirroringParameters params = retrieveMirroringParameters();
            settings = params.getMirrorServerSettings();
            if (settings == null) {
                throw new AccServerException("Mirror Server Settings are not configured");
            }
            if (!isSshTunnelRunning()) {
                startSshTunnelWithSettings(settings);
            }

            String baseUrl = buildMirrorBaseUrl(settings);
            String mirrorToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            validateMirrorRole(baseUrl, mirrorToken);

            // Fresh random ids for the mirror TDE and dataset on every call, so a re-sync never
            // collides with an earlier copy's names.
            String tdeId = generateMirrorId();
            String mirrorVolumeId = generateMirrorId();
            String poolName = PoolService.parsePoolName(latestSnapshot.getSourcePath());
            // The stream is received as a new dataset in the pool parsed from the Master's
            // snapshot path, so the Mirror needs a pool with the same name.
            mirrorVolumePath = poolName + "/" + mirrorVolumeId;

            // Full stream, no -i base: the Mirror gets the whole dataset up to this snapshot. Port
            // formatting and SSH options match the incremental command.
            String command = MessageFormat.format("zfs send {0} | ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {1,number,#} {2}@{3} sudo zfs receive {4}", latestSnapshot.getSourcePath(), settings.getSshPort(), settings.getSshUsername(), settings.getHostname(), mirrorVolumePath);

            addLogLine(logHistory, MessageFormat.format("Starting Initial Full Send for srcDb {0}, snapshot {1}", sourceDatabaseId, latestSnapshot.getId()));
            addLogLine(logHistory, MessageFormat.format("ZFS send command: {0}", command));
            logger.info("Executing Full Send for srcDb {}: {}", sourceDatabaseId, command);
            String output = CommandLineExecutorUtils.executeCommandLine(command, false);
            addLogLine(logHistory, MessageFormat.format("ZFS send command output: {0}", output));
            addLogLine(logHistory, "ZFS send completed successfully");
            // After this point a failure leaves a dataset on the Mirror that is not registered
            // anywhere, which the catch block destroys.
            zfsSendSucceeded = true;

            addLogLine(logHistory, "Registering virtual TDE on mirror server");
            SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
            // MirrorParameters are saved locally before registration, because registerTdeOnMirror
            // reads them from srcDb and sends them in the request body.
            final MirrorParameters mirrorParameters = new MirrorParameters(poolName, tdeId, mirrorVolumeId, latestSnapshot.getId(), giVolume.getDbSize());
            srcDb.setMirrorParameters(mirrorParameters);
            daoAgentService.updateSourceDatabase(srcDb);
            registerTdeOnMirror(srcDb, logHistory, settings);
            addLogLine(logHistory, "Virtual TDE registered successfully on mirror");

            // Statuses change only after the Mirror accepted the TDE registration, so a failed
            // registration never shows as MIRRORED.
            volumeDao.updateSnapshotMirrorStatus(latestSnapshot.getId(), SnapshotMirrorType.LATEST_SUCCESSFUL_MIRRORED.name());
            daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.MIRRORED.name());
            broadcastWebsocketRefreshTreeCommand();

            // The send lock is released and nulled first, because the anchor lock taken just below
            // uses the same key and finally must not release it.
            unlockSnapshot(snapshotLockKey);
            snapshotLockKey = null;

            // The latest fully sent snapshot stays locked against DELETE. The next incremental
            // send uses it as the -i base, and zfs send -i needs that snapshot to still exist on
            // this host. The key stays in mirroredSnapshotLockKeys until an incremental send or a
            // later full send moves the anchor forward; a re-sync releases the earlier anchor here.
            volumeDao.getSnapshotsByParentId(giVolume.getId()).forEach(s -> unlockSnapshot(mirroredSnapshotLockKeys.remove(s.getId())));
            String anchorLockKey = lockSnapshotForMirroring(latestSnapshot.getId());
            mirroredSnapshotLockKeys.put(latestSnapshot.getId(), anchorLockKey);
        } catch (Exception e) {
            // Cleanup uses destroy -r so the received dataset and its snapshot go together; a
            // cleanup failure is only logged, and the original exception is rethrown.
            if (zfsSendSucceeded && mirrorVolumePath != null && settings != null) {
                addLogLine(logHistory, MessageFormat.format("Error after ZFS send, cleaning up mirror volume: {0}", mirrorVolumePath), "WARN");
                try {
                    String destroyCmd = MessageFormat.format("ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} sudo zfs destroy -r {3}", settings.getSshPort(), settings.getSshUsername(), settings.getHostname(), mirrorVolumePath);
                    logger.info("Destroying orphaned mirror volume: {}", destroyCmd);
                    CommandLineExecutorUtils.executeCommandLine(destroyCmd, false);
                    addLogLine(logHistory, "Orphaned mirror volume destroyed successfully");
                } catch (Exception cleanupEx) {
                    logger.warn("Failed to destroy orphaned mirror volume '{}': {}", mirrorVolumePath, cleanupEx.getMessage());
                    addLogLine(logHistory, MessageFormat.format("Warning: failed to destroy orphaned mirror volume: {0}", cleanupEx.getMessage()), "WARN");
                }
            }
            throw e;
        } finally {
            unlockSnapshot(snapshotLockKey);
        }
    }

    /**
     * Shared by full send and re-sync. It picks ABORTED or MIRRORING_FAILED from the operation's
     * abort flag, and leaves snapshot statuses unchanged. The log is marked FAIL in both cases.
     */
    private void handleMirroringError(final String sourceDatabaseId, final LogHistory logHistory, final String operationName, final Exception e) {
        final MirroringOperation op = activeSrcDbOps.get(sourceDatabaseId);
        final boolean wasAborted = op != null && op.aborted.get();
        // The event action comes from the log's operation name when a log exists, otherwise from
        // the short operation name passed in.
        final String eventAction = logHistory != null ? logHistory.getOperation() : operationName;
        if (wasAborted) {
            logger.info("{} aborted by user for srcDb {}", operationName, sourceDatabaseId);
            addLogLine(logHistory, operationName + " aborted by user", "WARN");
            safeUpdateSrcDbMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.ABORTED.name());
            createMirroringEvent(MessageFormat.format("{0} for source database ''{1}'' was aborted by user", operationName, sourceDatabaseId), EventSeverity.INFO, eventAction, sourceDatabaseId, BroadcastMessage.Status.ERROR);
        } else {
            logger.error("{} failed for srcDb {}: {}", operationName, sourceDatabaseId, e.getMessage());
            addLogLine(logHistory, MessageFormat.format("{0} failed: {1}", operationName, e.getMessage()), "ERROR");
            safeUpdateSrcDbMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.MIRRORING_FAILED.name());
            createMirroringEvent(MessageFormat.format("{0} for source database ''{1}'' failed: {2}", operationName, sourceDatabaseId, e.getMessage()), EventSeverity.ERROR, eventAction, sourceDatabaseId, BroadcastMessage.Status.ERROR);
        }
        if (logHistory != null) {
            logHistory.setStatus(LogStatusEnum.FAIL);
            logService.updateLogHistoryStatus(logHistory);
        }
        broadcastWebsocketRefreshTreeCommand();
    }

    /**
     * Removes one database's copy from the Mirror over REST, in the order set out below. Without a
     * stored TDE id and volume id on the local record it only writes a log line and returns.
     */
    private void performMirrorCleanup(String sourceDatabaseId, LogHistory logHistory) throws Exception {
        MirroringParameters params = retrieveMirroringParameters();
        MirrorServerSettings settings = params.getMirrorServerSettings();
        if (settings == null) {
            throw new AccServerException("Mirror Server Settings are not configured");
        }
        if (!isSshTunnelRunning()) {
            addLogLine(logHistory, "Starting SSH tunnel to mirror");
            startSshTunnelWithSettings(settings);
        }

        String baseUrl = buildMirrorBaseUrl(settings);

        SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
        final MirrorParameters mp = srcDb != null ? srcDb.getMirrorParameters() : null;

        if (mp == null || StringUtils.isBlank(mp.getTdeId()) || StringUtils.isBlank(mp.getVolumeId())) {
            addLogLine(logHistory, MessageFormat.format("MirrorParameters not found for srcDb ''{0}''. Skipping the mirror-side cleanup.", sourceDatabaseId));
            return;
        }

        String mirrorSrcDbId = mp.getTdeId();

        // 1. Check for RUNNING VDBs (fail if any found, collect names for error message)
        // 2. Delete STOPPED VDBs
        // 3. Delete GI (must confirm deletion before proceeding)
        // 4. Delete SourceDatabase
        addLogLine(logHistory, MessageFormat.format("Checking VDBs on mirror ({0})", mirrorSrcDbId));
        // One Unirest instance and one token serve every call in the cleanup; loginToMirror uses
        // its own short-lived instance to get the token.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());

            // 1. Get volumes tree
            JSONObject treeResponse = getVolumesTreeFromMirror(uniREST, baseUrl, token, mirrorSrcDbId);
            JSONArray volumesArr = treeResponse.optJSONArray("volumes");
            // With no volumes on the Mirror only the mirror source database record is deleted,
            // after an abort check.
            if (volumesArr == null || volumesArr.isEmpty()) {
                addLogLine(logHistory, "No volumes found on mirror, skipping cleanup");
                // Still delete SourceDatabase
                checkAborted(sourceDatabaseId);
                addLogLine(logHistory, MessageFormat.format("Deleting SourceDatabase {0} on mirror", mirrorSrcDbId));
                deleteMirrorSourceDatabase(uniREST, baseUrl, token, mirrorSrcDbId);
                addLogLine(logHistory, "Mirror cleanup completed");
                return;
            }

            // Only the first volume is treated as the GI root; its direct children are the VDB
            // candidates.
            JSONObject rootVolume = volumesArr.getJSONObject(0);
            JSONArray children = rootVolume.optJSONArray("children");

            if (children != null && !children.isEmpty()) {
                List<String> runningVdbNames = new ArrayList<>();
                List<String> stoppedVdbIds = new ArrayList<>();
                // Children whose type is exactly "VDB" are counted as running; a child of any
                // other type, or without a type, is treated as stopped and queued for deletion by
                // id.
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.getJSONObject(i);
                    String childType = child.optString("type", "");
                    String childName = child.optString("name", child.optString("id", "unknown"));
                    if ("VDB".equals(childType)) {
                        runningVdbNames.add(childName);
                    } else {
                        stoppedVdbIds.add(child.getString("id"));
                    }
                }

                // A single running VDB blocks the whole cleanup before anything is deleted.
                if (!runningVdbNames.isEmpty()) {
                    String vdbList = String.join(", ", runningVdbNames);
                    String msg = MessageFormat.format("Re-sync blocked: {0} running VDB(s) found on mirror: {1}. Stop them before re-syncing.", runningVdbNames.size(), vdbList);
                    addLogLine(logHistory, msg, "ERROR");
                    throw new AccServerException(msg);
                }

                // 2. Delete STOPPED VDBs
                addLogLine(logHistory, MessageFormat.format("Found {0} stopped VDB(s), deleting", stoppedVdbIds.size()));
                // The abort flag is checked before each deletion, so an abort stops the cleanup
                // between VDBs.
                for (String vdbId : stoppedVdbIds) {
                    checkAborted(sourceDatabaseId);
                    addLogLine(logHistory, MessageFormat.format("Deleting VDB {0} on mirror", vdbId));
                    deleteMirrorVolume(uniREST, baseUrl, token, vdbId);
                }

                // Wait for VDBs to finish deleting
                pollUntilChildrenGone(uniREST, baseUrl, token, mirrorSrcDbId, sourceDatabaseId, logHistory);
                // Reached only after pollUntilChildrenGone saw zero children; otherwise it threw
                // on timeout or abort.
                addLogLine(logHistory, "VDB deletion confirmed (0 remaining)");
            }

            // 3. Delete GI (root volume)
            checkAborted(sourceDatabaseId);
            // The GI root is deleted only after its children are gone, and its removal is
            // confirmed by polling until the volumes list is empty.
            String giVolumeId = rootVolume.getString("id");
            addLogLine(logHistory, MessageFormat.format("Deleting GI {0} on mirror", giVolumeId));
            deleteMirrorVolume(uniREST, baseUrl, token, giVolumeId);

            // Wait for GI deletion to confirm — volumes must be empty
            pollUntilVolumesEmpty(uniREST, baseUrl, token, mirrorSrcDbId, sourceDatabaseId, logHistory);
            addLogLine(logHistory, "GI deletion confirmed (volumes empty)");

            // 4. Delete SourceDatabase
            checkAborted(sourceDatabaseId);
            addLogLine(logHistory, MessageFormat.format("Deleting SourceDatabase {0} on mirror", mirrorSrcDbId));
            // deleteMirrorSourceDatabase only logs a failed delete, so the cleanup can report
            // completion while the Mirror still holds the record.
            deleteMirrorSourceDatabase(uniREST, baseUrl, token, mirrorSrcDbId);

            // Reached only after the GI deletion poll has confirmed that the volumes list is
            // empty.
            addLogLine(logHistory, "Mirror cleanup completed");
        }
    }

    // ======================== ZFS Validation ========================

    private void validateZfsSendReceive(MirrorServerSettings settings) {
        // Round-trip test with fixed dataset names in main_pool on both hosts: a 1 MiB random file
        // is snapshotted, sent, and its MD5 compared on each side.
        logger.debug("Validating ZFS send-receive to mirror host {}", settings.getHostname());

        try {
            // 1. create test volume
            CommandLineExecutorUtils.executeCommandLine("zfs create main_pool/send_receive_test_vol_master", false);

            // 2. create random file
            CommandLineExecutorUtils.executeCommandLine("dd if=/dev/urandom of=/main_pool/send_receive_test_vol_master/file.dd bs=1M count=1", false);

            // 3. create snapshot
            CommandLineExecutorUtils.executeCommandLine("zfs snapshot main_pool/send_receive_test_vol_master@snap1", false);

            // 4. md5 of the file on master
            String masterMd5Output = CommandLineExecutorUtils.executeCommandLine("md5sum /main_pool/send_receive_test_vol_master/file.dd", false);
            // md5sum prints "hash  path"; splitting on whitespace and taking the first token
            // leaves just the hash.
            String masterMd5 = masterMd5Output.trim().split("\\s+")[0];

            // 5. send/receive to mirror
            String sendReceiveCommand = MessageFormat.format("zfs send main_pool/send_receive_test_vol_master@snap1 | ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} sudo zfs receive main_pool/send_receive_test_vol_mirror", settings.getSshPort(), settings.getSshUsername(), settings.getHostname());
            // Same SSH options as the real sends, so a pass here also shows that key-based login
            // and remote sudo zfs receive work.
            CommandLineExecutorUtils.executeCommandLine(sendReceiveCommand, false);

            // 6. check md5 on mirror
            final String mirrorMd5Command = MessageFormat.format("ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} md5sum /main_pool/send_receive_test_vol_mirror/file.dd", settings.getSshPort(), settings.getSshUsername(), settings.getHostname());
            // The remote md5sum reads the file at the path matching the received dataset's name,
            // without sudo.
            final String mirrorMd5Output = CommandLineExecutorUtils.executeCommandLine(mirrorMd5Command, false);
            String mirrorMd5 = mirrorMd5Output.trim().split("\\s+")[0];

            // 7. compare
            if (!masterMd5.equals(mirrorMd5)) {
                // An MD5 mismatch throws with both hashes, so the pairing log shows what each host
                // computed.
                throw new AccServerException(MessageFormat.format("ZFS send-receive validation failed: MD5 mismatch (master: {0}, mirror: {1})", masterMd5, mirrorMd5));
            }
            logger.debug("ZFS send-receive validation passed");
        } finally {
            // 8. Cleanup Ignore errors
            try {
                // Runs in finally on both success and failure; the Mirror dataset is destroyed
                // first, then the Master one, each with -r, and errors from either are ignored.
                final String deleteMirrorVolCommand = MessageFormat.format("ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} sudo zfs destroy main_pool/send_receive_test_vol_mirror -r", settings.getSshPort(), settings.getSshUsername(), settings.getHostname());
                CommandLineExecutorUtils.executeCommandLine(deleteMirrorVolCommand, true);
            } catch (Exception e) {
                logger.debug("Ignored error removing mirror test volume: {}", e.getMessage());
            }
            try {
                CommandLineExecutorUtils.executeCommandLine("zfs destroy main_pool/send_receive_test_vol_master -r", true);
            } catch (Exception e) {
                logger.debug("Ignored error removing master test volume: {}", e.getMessage());
            }
        }
    }

    private void verifySshConnectivity(MirrorServerSettings settings) {
        // Runs pwd on the Mirror; any output counts as success and blank output as failure. Other
        // exceptions are wrapped with the hostname in the message.
        String command = MessageFormat.format("ssh -o StrictHostKeyChecking=accept-new -o ConnectTimeout=5 -o ConnectionAttempts=1 -p {0,number,#} {1}@{2} pwd", settings.getSshPort(), settings.getSshUsername(), settings.getHostname());
        logger.debug("Verifying SSH connectivity to mirror host: {}", command);
        try {
            String output = CommandLineExecutorUtils.executeCommandLine(command, false);
            if (StringUtils.isBlank(output)) {
                throw new AccServerException(MessageFormat.format("No response from mirror host ''{0}'' via SSH", settings.getHostname()));
            }
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to connect to mirror host ''{0}'' via SSH: {1}", settings.getHostname(), e.getMessage()));
        }
    }

    // ======================== Mirror API helpers ========================

    private String loginToMirror(String baseUrl, String appUser, String appPassword) {
        // Each login opens its own short-lived Unirest instance. A 403 uses the server's "message"
        // field when one is present, other non-2xx statuses report the code, and a missing
        // authToken ends up wrapped as a connection failure.
        String loginUrl = baseUrl + "/v1/login";
        logger.debug("Logging in to mirror server at {}", loginUrl);
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            ObjectNode body = mapper.createObjectNode();
            body.put("username", appUser);
            body.put("password", appPassword);
            HttpResponse<JsonNode> response = uniREST.post(loginUrl).header("Accept", "application/json").header("Content-Type", "application/json").body(body.toString()).asJson();
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                String message;
                if (response.getStatus() == 403) {
                    message = MessageFormat.format("Failed to log in to mirror server at ''{0}'' - {1}", loginUrl, response.getBody().getObject().isNull("message") ? "Login failed for specified user and password" : response.getBody().getObject().getString("message"));
                } else {
                    message = MessageFormat.format("Failed to log in to mirror server at ''{0}''. HTTP status: {1}", loginUrl, response.getStatus());
                }
                throw new AccServerException(message);
            }
            return response.getBody().getObject().getString("authToken");
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to connect to mirror server at ''{0}'': {1}", loginUrl, e.getMessage()));
        }
    }

    private String buildMirrorBaseUrl(MirrorServerSettings settings) {
        return settings.getHttpProtocol().name().toLowerCase() + "://localhost:" + settings.getSshHttpTunnelPort() + "/api";
    }

    /**
     * Registers this Master as a source agent on the Mirror, updating the agent if one already
     * exists. The first remote agent with a non-null mirrorStatus counts as the existing one.
     */
    private void createOrUpdateMirrorAgentOnMirror(MirrorServerSettings settings) {
        String baseUrl = buildMirrorBaseUrl(settings);
        logger.info("Creating or updating Mirror Agent on mirror host");
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            // The host registered on the Mirror comes from poolService; protocol http and port
            // 8080 are fixed in the body.
            String masterHost = poolService.getRegisterHost().getHost();

            // Check if mirror agent already exists
            String agentsUrl = baseUrl + "/v1/agents/source_agents";
            HttpResponse<JsonNode> getResponse = uniREST.get(agentsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();

            ObjectNode agentBody = mapper.createObjectNode();
            agentBody.put("name", "Mirror agent");
            agentBody.put("host", masterHost);
            agentBody.put("mirrorStatus", "MIRROR");
            agentBody.put("protocol", "http");
            agentBody.put("port", 8080);
            agentBody.set("os", mapper.createObjectNode().put("OS_NAME", "LINUX"));

            String agentUrl = baseUrl + "/v1/agents/source_agent";
            String existingId = null;

            // A failed GET is not treated as an error: existingId stays null and the POST below
            // tries to create the agent.
            if (getResponse.getStatus() == 200) {
                JSONArray agents = getResponse.getBody().getArray();
                for (int i = 0; i < agents.length(); i++) {
                    final JSONObject ag = agents.getJSONObject(i);
                    if (ag.has("mirrorStatus") && !ag.isNull("mirrorStatus")) {
                        existingId = ag.getString("id");
                        break;
                    }
                }
            }

            if (existingId != null) {
                // Update existing agent
                agentBody.put("id", existingId);
                logger.info("Updating existing Mirror Agent {} on mirror", existingId);
                HttpResponse<JsonNode> putResponse = uniREST.put(agentUrl).header("Accept", "application/json").header("Content-Type", "application/json").header("Authorization", "Bearer " + token).body(agentBody.toString()).asJson();
                if (putResponse.getStatus() < 200 || putResponse.getStatus() >= 300) {
                    throw new AccServerException(MessageFormat.format("Failed to update Mirror Agent on mirror. HTTP status: {0}", putResponse.getStatus()));
                }
            } else {
                // Create new agent
                logger.info("Creating Mirror Agent on mirror with host {}", masterHost);
                HttpResponse<JsonNode> postResponse = uniREST.post(agentUrl).header("Accept", "application/json").header("Content-Type", "application/json").header("Authorization", "Bearer " + token).body(agentBody.toString()).asJson();
                if (postResponse.getStatus() < 200 || postResponse.getStatus() >= 300) {
                    throw new AccServerException(MessageFormat.format("Failed to create Mirror Agent on mirror. HTTP status: {0}", postResponse.getStatus()));
                }
            }
            logger.info("Mirror Agent successfully created/updated on mirror");
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to create/update Mirror Agent on mirror: {0}", e.getMessage()));
        }
    }

    // ======================== Mirroring Disable from UI ========================

    private void handleMirroringDisable(final MirroringDisableOverrideAction overrideAction, final String token) throws Exception {
        // A null source database id means a global disable.
        handleMirroringDisable(overrideAction, token, null);
    }

    /**
     * Global disable refuses to run while operations are active unless an override is given; with
     * an override it cancels them all first. Per-database disable aborts only that database's
     * work, and only when an override is given. With no stored role, nothing beyond the broadcast
     * happens.
     */
    public void handleMirroringDisable(final MirroringDisableOverrideAction overrideAction, final String token, final String sourceDatabaseId) throws Exception {
        // 1. Cancel operations
        if (sourceDatabaseId != null) {
            if (overrideAction != null) {
                Optional.ofNullable(findGiVolume(sourceDatabaseId)).ifPresent(giVolume -> triggerAbortSend(giVolume.getId()));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else if (!activeSrcDbOps.isEmpty() || !activeVolumeOps.isEmpty()) {
            if (overrideAction == null) {
                throw new ConflictException("Cannot disable mirroring while mirroring operations are in progress");
            }
            cancelAllMirroringOperations();
        }

        // 2. Branch on mirroring role
        MirroringParameters current = retrieveMirroringParameters();
        MirroringRole role = current.getMirroringRole();

        if (role == MirroringRole.MASTER) {
            handleMasterDisable(overrideAction, current.getMirrorServerSettings(), token, sourceDatabaseId);
        } else if (role == MirroringRole.MIRROR) {
            handleMirrorDisable(overrideAction, token, sourceDatabaseId);
        }

        // 3. Only broadcast REFRESH for global disable (not per-srcDb)
        if (sourceDatabaseId == null) {
            broadcastWebsocketCommands(Collections.unmodifiableList(Arrays.asList(BroadcastMessage.Command.REFRESH_MIRRORING_PARAMETERS, BroadcastMessage.Command.REFRESH_TREE, BroadcastMessage.Command.REFRESH_SOURCE_DB_LIST)));
        }
    }

    private void handleMasterDisable(MirroringDisableOverrideAction overrideAction, final MirrorServerSettings settings, final String token, final String sourceDatabaseId) throws Exception {
        // The Mirror is asked about existing data only when settings exist and at least one local
        // database has a mirror status.
        List<SourceDatabase> masterMirroredSrcDbs = getMirroredSourceDatabases();
        boolean mirroredDataFound = false;
        if (settings != null && !masterMirroredSrcDbs.isEmpty()) {
            mirroredDataFound = checkMirrorHasAnyMirroredData(masterMirroredSrcDbs, settings);
        }
        if (sourceDatabaseId != null) {
            handleMasterDisableForSrcDb(overrideAction, settings, sourceDatabaseId, mirroredDataFound);
            return;
        }
        // The global default is DELETE_MIRRORED when the Mirror holds no mirrored data; the
        // per-database path defaults to KEEP_MIRRORED.
        if (overrideAction == null) {
            if (mirroredDataFound) {
                throw new ConflictException("Mirrored source databases exist on Mirror host. Please delete all mirrored source databases on Mirror host before disabling mirroring, or use mirroring_override=DELETE_MIRRORED or mirroring_override=KEEP_MIRRORED.");
            }
            overrideAction = MirroringDisableOverrideAction.DELETE_MIRRORED;
        }

        if (overrideAction == MirroringDisableOverrideAction.DELETE_MIRRORED) {
            handleMasterDeleteMirrored(settings, token);
        } else if (overrideAction == MirroringDisableOverrideAction.KEEP_MIRRORED) {
            handleMasterKeepMirrored(settings);
        }
    }

    /**
     * With no mirrored databases it only removes the Mirror agent (errors tolerated) and turns
     * mirroring off on the Mirror.
     */
    private void handleMasterDeleteMirrored(MirrorServerSettings settings, String token) throws Exception {
        List<SourceDatabase> masterMirroredSrcDbs = getMirroredSourceDatabases();
        if (masterMirroredSrcDbs.isEmpty()) {
            try {
                deleteMirrorAgentFromMirror();
            } catch (Exception e) {
                logger.warn("Failed to delete Mirror Agent from mirror on disable: {}", e.getMessage());
            }
            sendDisableMirroringToMirror(settings);
            return;
        }
        if (settings == null) {
            throw new AccServerException("Mirror Server Settings are not configured");
        }
        if (!isSshTunnelRunning()) {
            startSshTunnelWithSettings(settings);
        }

        // Global disable logs under the fixed object id "mirroring-disable", since it covers many
        // databases.
        LogHistory logHistory = LogHistory.builder().id(settingsService.getNewId()).objectId("mirroring-disable").operation("Disable Mirroring (delete mirrored data)").uiCaption("Mirroring Info").status(LogStatusEnum.IN_PROGRESS).content("").build();
        logService.addLogHistory(logHistory);

        // Pre-check: verify no running VDBs on mirror before deleting anything
        String baseUrl = buildMirrorBaseUrl(settings);
        // Pre-check across every mirrored database before deleting anything. A tree fetch that
        // fails for one database is logged and skipped, so it does not block the others.
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String mirrorToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            List<String> allRunningVdbNames = new ArrayList<>();
            for (SourceDatabase srcDb : masterMirroredSrcDbs) {
                MirrorParameters srcMp = srcDb.getMirrorParameters();
                if (srcMp == null) continue;
                String mirrorSrcDbId = srcMp.getTdeId();
                try {
                    JSONObject treeResponse = getVolumesTreeFromMirror(uniREST, baseUrl, mirrorToken, mirrorSrcDbId);
                    JSONArray volumesArr = treeResponse.optJSONArray("volumes");
                    if (volumesArr != null && !volumesArr.isEmpty()) {
                        JSONObject rootVolume = volumesArr.getJSONObject(0);
                        JSONArray children = rootVolume.optJSONArray("children");
                        if (children != null) {
                            for (int i = 0; i < children.length(); i++) {
                                JSONObject child = children.getJSONObject(i);
                                if ("VDB".equals(child.optString("type", ""))) {
                                    allRunningVdbNames.add(child.optString("name", child.optString("id", "unknown")));
                                }
                            }
                        }
                    }
                } catch (AccServerException e) {
                    logger.warn("Failed to check volumes tree for mirror srcDb {}: {}", mirrorSrcDbId, e.getMessage());
                }
            }
            if (!allRunningVdbNames.isEmpty()) {
                String vdbList = String.join(", ", allRunningVdbNames);
                throw new AccServerException(MessageFormat.format("Cannot delete mirrored data: {0,number,#} running VDB(s) found on mirror: {1}. Stop them before disabling mirroring.", allRunningVdbNames.size(), vdbList));
            }
        }

        // Order: per-database cleanup, agent removal, remote disable, local unlock, then status
        // reset. A throw from cleanup or the remote disable stops the sequence, marks the log FAIL
        // and propagates.
        try {
            for (SourceDatabase srcDb : masterMirroredSrcDbs) {
                addLogLine(logHistory, MessageFormat.format("Cleaning up mirrored data for srcDb {0}", srcDb.getId()));
                performMirrorCleanup(srcDb.getId(), logHistory);
            }

            addLogLine(logHistory, "Deleting Mirror Agent from mirror");
            try {
                deleteMirrorAgentFromMirror();
            } catch (Exception e) {
                logger.warn("Failed to delete Mirror Agent from mirror: {}", e.getMessage());
                addLogLine(logHistory, MessageFormat.format("Warning: failed to delete Mirror Agent: {0}", e.getMessage()), "WARN");
            }

            addLogLine(logHistory, "Sending disable mirroring to mirror host");
            sendDisableMirroringToMirror(settings);

            unlockSnapshots(masterMirroredSrcDbs);

            resetAllMirrorStatuses();

            addLogLine(logHistory, "Mirroring disabled successfully (mirrored data deleted)");
            logHistory.setStatus(LogStatusEnum.OK);
            logService.updateLogHistoryStatus(logHistory);
        } catch (Exception e) {
            addLogLine(logHistory, MessageFormat.format("Error during disable: {0}", e.getMessage()), "ERROR");
            logHistory.setStatus(LogStatusEnum.FAIL);
            logService.updateLogHistoryStatus(logHistory);
            throw e;
        }
    }

    private void unlockSnapshots(final List<SourceDatabase> masterMirroredSrcDbs) {
        // Unlock all snapshots of mirrored GI volumes
        for (SourceDatabase srcDb : masterMirroredSrcDbs) {
            // Lock keys depend only on the snapshot id, so locking and then unlocking here issues
            // unLock under the same key an anchor lock uses. Only snapshots with a non-null mirror
            // status are touched, and only under the first GI volume.
            String giVolumeId = volumeDao.getVolumesByParentId(srcDb.getId()).stream().filter(v -> VolumeType.valueOf(v.getType()).isGiVolume()).map(Volume::getId).findFirst().orElse(null);
            if (giVolumeId != null) {
                List<Snapshot> snapshots = volumeDao.getSnapshotsByParentId(giVolumeId);
                for (Snapshot snapshot : snapshots) {
                    if (snapshot.getMirrorStatus() != null) {
                        unlockSnapshot(lockSnapshotForMirroring(snapshot.getId()));
                    }
                }
            }
        }
    }

    /**
     * Data on the Mirror is left in place. sendDisableMirroringToMirror always asks the Mirror to
     * keep its data, and all local statuses are then cleared.
     */
    private void handleMasterKeepMirrored(MirrorServerSettings settings) throws Exception {
        List<SourceDatabase> masterMirroredSrcDbs = getMirroredSourceDatabases();
        unlockSnapshots(masterMirroredSrcDbs);
        sendDisableMirroringToMirror(settings);
        resetAllMirrorStatuses();
    }

    /**
     * Runs on a host with the Mirror role. Without an override, any mirrored database blocks the
     * disable; with none, it returns and the local mirror agent stays.
     */
    private void handleMirrorDisable(final MirroringDisableOverrideAction overrideAction, final String token, final String sourceDatabaseId) throws Exception {
        if (sourceDatabaseId != null) {
            handleMirrorDisableForSrcDb(overrideAction, token, sourceDatabaseId);
            return;
        }
        if (overrideAction == null) {
            List<SourceDatabase> mirroredSrcDbs = getMirroredSourceDatabases();
            if (!mirroredSrcDbs.isEmpty()) {
                throw new ConflictException("Mirrored source databases exist on this mirror host. Please delete all mirrored source databases before disabling mirroring, or use mirroring_override=DELETE_MIRRORED or mirroring_override=KEEP_MIRRORED.");
            }
            return;
        }

        if (overrideAction == MirroringDisableOverrideAction.DELETE_MIRRORED) {
            handleMirrorDeleteMirrored(token);
        } else if (overrideAction == MirroringDisableOverrideAction.KEEP_MIRRORED) {
            handleMirrorKeepMirrored();
        }
    }

    private void handleMirrorDeleteMirrored(String token) throws Exception {
        // Deletions below run as the user behind the request token, through LvmService and
        // DatabasesService.
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);

        List<SourceDatabase> mirroredSrcDbs = getMirroredSourceDatabases();
        if (mirroredSrcDbs.isEmpty()) {
            deleteMirrorAgentLocally(authInfo);
            return;
        }

        List<String> allRunningVdbNames = new ArrayList<>();
        for (SourceDatabase srcDb : mirroredSrcDbs) {
            // Each tree's children are appended as the loop reaches it, so VDBs at any depth are
            // checked.
            List<VolumeTree> trees = new ArrayList<>(lvmServiceProvider.get().getVolumesTree(srcDb.getId(), authInfo));
            // Breadth-first walk. Appending children to the list while indexing through it reaches
            // every depth: GI root with VDB a, which has VDB b, gives [GI, a, b], and both a and b
            // are reported.
            for (int i = 0; i < trees.size(); i++) {
                VolumeTree tree = trees.get(i);
                trees.addAll(tree.getChildren());
                if (VolumeType.VDB.name().equals(tree.getType())) {
                    allRunningVdbNames.add(tree.getName() != null ? tree.getName() : tree.getId());
                }
            }
        }
        if (!allRunningVdbNames.isEmpty()) {
            String vdbList = String.join(", ", allRunningVdbNames);
            throw new ConflictException(MessageFormat.format("Cannot delete mirrored data: {0,number,#} running VDB(s) found: {1}. Stop them before disabling mirroring.", allRunningVdbNames.size(), vdbList));
        }

        LogHistory logHistory = LogHistory.builder().id(settingsService.getNewId()).objectId("mirroring-disable").operation("Disable Mirroring (delete mirrored data)").uiCaption("Mirroring Info").status(LogStatusEnum.IN_PROGRESS).content("").build();
        logService.addLogHistory(logHistory);

        try {
            // For each tree the direct children are deleted first, then the root, then the source
            // database. A failed source database delete is logged and the loop goes on.
            for (SourceDatabase srcDb : mirroredSrcDbs) {
                addLogLine(logHistory, MessageFormat.format("Cleaning up mirrored data for srcDb {0}", srcDb.getId()));
                List<VolumeTree> trees = lvmServiceProvider.get().getVolumesTree(srcDb.getId(), authInfo);
                for (VolumeTree tree : trees) {
                    if (tree.getChildren() != null) {
                        for (VolumeTree child : tree.getChildren()) {
                            addLogLine(logHistory, MessageFormat.format("Deleting volume {0} on mirror", child.getId()));
                            lvmServiceProvider.get().deleteVolume(child.getId(), authInfo, false);
                        }
                    }
                    addLogLine(logHistory, MessageFormat.format("Deleting GI volume {0}", tree.getId()));
                    lvmServiceProvider.get().deleteVolume(tree.getId(), authInfo, false);
                }
                addLogLine(logHistory, MessageFormat.format("Deleting SourceDatabase {0}", srcDb.getId()));
                try {
                    databasesServiceProvider.get().deleteSourceDatabase(srcDb.getId(), authInfo);
                } catch (Exception e) {
                    logger.warn("Failed to delete SourceDatabase '{}': {}", srcDb.getId(), e.getMessage());
                }
            }

            addLogLine(logHistory, "Deleting mirror agent");
            // The local mirror agent is deleted last, after every mirrored database was processed;
            // its failures are only logged inside the helper.
            deleteMirrorAgentLocally(authInfo);

            addLogLine(logHistory, "Mirroring disabled successfully (mirrored data deleted)");
            logHistory.setStatus(LogStatusEnum.OK);
            logService.updateLogHistoryStatus(logHistory);
        } catch (Exception e) {
            addLogLine(logHistory, MessageFormat.format("Error during disable: {0}", e.getMessage()), "ERROR");
            logHistory.setStatus(LogStatusEnum.FAIL);
            logService.updateLogHistoryStatus(logHistory);
            throw e;
        }
    }

    private void handleMirrorKeepMirrored() {
        List<SourceDatabase> mirroredSrcDbs = getMirroredSourceDatabases();
        // convertMirroredGiVolumesToDuplicate finds databases by non-null mirror status, so it
        // must run before resetAllMirrorStatuses clears those statuses.
        unlockSnapshots(mirroredSrcDbs);
        convertMirroredGiVolumesToDuplicate();
        resetAllMirrorStatuses();
    }

    private void handleMasterDisableForSrcDb(final MirroringDisableOverrideAction overrideAction, final MirrorServerSettings settings, final String sourceDatabaseId, final boolean mirroredDataFound) throws Exception {
        SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
        // A database with no mirror status is left alone; the debug line is logged only when an
        // override was asked for.
        if (srcDb == null || srcDb.getMirrorStatus() == null) {
            if (overrideAction != null) {
                logger.debug("SourceDatabase {} has no mirrorStatus, nothing to clean up", sourceDatabaseId);
            }
            return;
        }

        // Block if mirrored data exists on mirror and no override specified
        MirroringDisableOverrideAction effectiveAction = overrideAction;
        // mirroredDataFound comes from the check over every mirrored database, not only this one.
        // With no override and no data found, the action defaults to KEEP_MIRRORED.
        if (effectiveAction == null) {
            if (mirroredDataFound) {
                throw new ConflictException("Mirrored source databases exist on Mirror host. Please delete all mirrored source databases on Mirror host before disabling mirroring, or use mirroring_override=DELETE_MIRRORED or mirroring_override=KEEP_MIRRORED.");
            }
            effectiveAction = MirroringDisableOverrideAction.KEEP_MIRRORED;
        }

        // The log entry is created before the pre-check, so an entry exists even when the
        // pre-check throws.
        LogHistory logHistory = createDisableLogHistory(sourceDatabaseId, effectiveAction);

        if (effectiveAction == MirroringDisableOverrideAction.DELETE_MIRRORED) {
            if (settings == null) {
                throw new AccServerException("Mirror Server Settings are not configured");
            }
            if (!isSshTunnelRunning()) {
                startSshTunnelWithSettings(settings);
            }
            // Pre-check: verify no running VDBs on mirror before deleting anything
            String baseUrl = buildMirrorBaseUrl(settings);
            // Running VDBs on the Mirror block DELETE_MIRRORED before anything is removed. A
            // missing MirrorParameters returns from the whole method, so the unlock and status
            // reset below do not run.
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
                String mirrorToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
                MirrorParameters srcMp = srcDb.getMirrorParameters();
                if (srcMp == null) return;
                String mirrorSrcDbId = srcMp.getTdeId();
                List<String> runningVdbNames = collectRunningVdbsFromMirror(uniREST, baseUrl, mirrorToken, mirrorSrcDbId);
                if (!runningVdbNames.isEmpty()) {
                    String vdbList = String.join(", ", runningVdbNames);
                    throw new ConflictException(MessageFormat.format("Cannot delete mirrored data for ''{0}'': {1,number,#} running VDB(s) found on mirror: {2}. Stop them first.", sourceDatabaseId, runningVdbNames.size(), vdbList));
                }
            }
            try {
                addLogLine(logHistory, MessageFormat.format("Cleaning up mirrored data for srcDb {0}", sourceDatabaseId));
                performMirrorCleanup(sourceDatabaseId, logHistory);
            } catch (Exception e) {
                addLogLine(logHistory, MessageFormat.format("Error: {0}", e.getMessage()), "ERROR");
                logHistory.setStatus(LogStatusEnum.FAIL);
                logService.updateLogHistoryStatus(logHistory);
                throw e;
            }
        } else if (effectiveAction == MirroringDisableOverrideAction.KEEP_MIRRORED) {
            // Keeps the Mirror's data but clears the mirror status of its TDE copy, which is what
            // isMirrorTdeStillMirrored detects on the Master.
            disableMirroringForTdeOnMirror(settings, srcDb, effectiveAction);
        }

        // Unlock snapshots of this source database only; the other databases keep their anchors
        unlockSnapshots(Collections.singletonList(srcDb));
        // Only this database's statuses are cleared; other databases stay mirrored.
        resetMirrorStatusForSrcDb(sourceDatabaseId);

        String message = MessageFormat.format("Mirrored data {0} for srcDb {1}", effectiveAction == MirroringDisableOverrideAction.DELETE_MIRRORED ? "deleted" : "kept", sourceDatabaseId);
        addLogLine(logHistory, message);
        logHistory.setStatus(LogStatusEnum.OK);
        logService.updateLogHistoryStatus(logHistory);
        broadcastWebsocketCommands(Collections.unmodifiableList(Arrays.asList(BroadcastMessage.Command.REFRESH_TREE, BroadcastMessage.Command.REFRESH_SOURCE_DB_LIST)));
    }

    /**
     * On the Mirror host a per-database disable always needs an explicit override; null throws
     * ConflictException with the current status.
     */
    private void handleMirrorDisableForSrcDb(final MirroringDisableOverrideAction overrideAction, final String token, final String sourceDatabaseId) throws Exception {
        SourceDatabase srcDb = daoAgentService.getSourceDatabase(sourceDatabaseId);
        if (srcDb == null || srcDb.getMirrorStatus() == null) {
            logger.debug("SourceDatabase {} has no mirrorStatus, nothing to clean up", sourceDatabaseId);
            return;
        }
        if (overrideAction == null) {
            throw new ConflictException(MessageFormat.format("Source database ''{0}'' has mirrorStatus ''{1}''. Use override_action=DELETE_MIRRORED or KEEP_MIRRORED.", sourceDatabaseId, srcDb.getMirrorStatus()));
        }
        AuthInfo authInfo = authenticationService.getUserAuthInfo(token);

        if (overrideAction == MirroringDisableOverrideAction.DELETE_MIRRORED) {
            // Pre-check: verify no running VDBs before deleting anything, at any depth of the trees
            List<VolumeTree> trees = new ArrayList<>(lvmServiceProvider.get().getVolumesTree(sourceDatabaseId, authInfo));
            // Same breadth-first walk as the global Mirror path, so VDBs at any depth block the
            // delete.
            List<String> runningVdbNames = new ArrayList<>();
            for (int i = 0; i < trees.size(); i++) {
                VolumeTree tree = trees.get(i);
                trees.addAll(tree.getChildren());
                if (VolumeType.VDB.name().equals(tree.getType())) {
                    runningVdbNames.add(tree.getName() != null ? tree.getName() : tree.getId());
                }
            }
            if (!runningVdbNames.isEmpty()) {
                String vdbList = String.join(", ", runningVdbNames);
                throw new ConflictException(MessageFormat.format("Cannot delete mirrored data for ''{0}'': {1,number,#} running VDB(s) found: {2}. Stop them first.", sourceDatabaseId, runningVdbNames.size(), vdbList));
            }

            LogHistory logHistory = createDisableLogHistory(sourceDatabaseId, overrideAction);
            try {
                addLogLine(logHistory, MessageFormat.format("Cleaning up mirrored data for srcDb {0}", sourceDatabaseId));
                // Trees are fetched again for deletion; only direct children and the root are
                // deleted explicitly, and the database record is removed through daoAgentService.
                trees = lvmServiceProvider.get().getVolumesTree(sourceDatabaseId, authInfo);
                for (VolumeTree tree : trees) {
                    if (tree.getChildren() != null) {
                        for (VolumeTree child : tree.getChildren()) {
                            addLogLine(logHistory, MessageFormat.format("Deleting volume {0}", child.getId()));
                            lvmServiceProvider.get().deleteVolume(child.getId(), authInfo, false);
                        }
                    }
                    addLogLine(logHistory, MessageFormat.format("Deleting GI volume {0}", tree.getId()));
                    lvmServiceProvider.get().deleteVolume(tree.getId(), authInfo, false);
                }
                addLogLine(logHistory, MessageFormat.format("Deleting SourceDatabase {0}", sourceDatabaseId));
                try {
                    daoAgentService.deleteSourceDatabase(sourceDatabaseId);
                } catch (Exception e) {
                    logger.warn("Failed to delete SourceDatabase '{}': {}", sourceDatabaseId, e.getMessage());
                }

                addLogLine(logHistory, MessageFormat.format("Mirrored data deleted for srcDb {0}", sourceDatabaseId));
                logHistory.setStatus(LogStatusEnum.OK);
                logService.updateLogHistoryStatus(logHistory);
            } catch (Exception e) {
                addLogLine(logHistory, MessageFormat.format("Error: {0}", e.getMessage()), "ERROR");
                logHistory.setStatus(LogStatusEnum.FAIL);
                logService.updateLogHistoryStatus(logHistory);
                throw e;
            }
        } else if (overrideAction == MirroringDisableOverrideAction.KEEP_MIRRORED) {
            // Unlocks first, then retypes GI volumes to DUPLICATE, then clears statuses; the
            // retyping filters on volume type, not status, so the order does not matter for it.
            unlockSnapshots(Collections.singletonList(srcDb));
            convertGiVolumesToDuplicateForSrcDb(sourceDatabaseId);
            resetMirrorStatusForSrcDb(sourceDatabaseId);
        }
        broadcastWebsocketCommands(Collections.unmodifiableList(Arrays.asList(BroadcastMessage.Command.REFRESH_TREE, BroadcastMessage.Command.REFRESH_SOURCE_DB_LIST)));
    }

    private void resetMirrorStatusForSrcDb(String sourceDatabaseId) {
        logger.info("Resetting mirror status for srcDb {} and its snapshots", sourceDatabaseId);
        // The database status is cleared first, then each snapshot that has a non-null status, one
        // write per snapshot.
        daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, null);
        List<Volume> volumes = volumeDao.getVolumesByParentId(sourceDatabaseId);
        for (Volume volume : volumes) {
            List<Snapshot> snapshots = volumeDao.getSnapshotsByParentId(volume.getId());
            for (Snapshot snapshot : snapshots) {
                if (snapshot.getMirrorStatus() != null) {
                    volumeDao.updateSnapshotMirrorStatus(snapshot.getId(), null);
                }
            }
        }
    }

    private void convertGiVolumesToDuplicateForSrcDb(String sourceDatabaseId) {
        // Volumes with an unknown type string are logged and skipped instead of stopping the
        // conversion.
        List<Volume> volumes = volumeDao.getVolumesByParentId(sourceDatabaseId);
        for (Volume volume : volumes) {
            try {
                VolumeType vt = VolumeType.valueOf(volume.getType());
                if (vt.isGiVolume()) {
                    logger.info("Converting GI volume {} (type={}) to DUPLICATE for srcDb {}", volume.getId(), volume.getType(), sourceDatabaseId);
                    volumeDao.updateVolumeType(volume.getId(), VolumeType.DUPLICATE.name());
                }
            } catch (IllegalArgumentException e) {
                logger.warn("Unknown volume type '{}' for volume {}, skipping", volume.getType(), volume.getId());
            }
        }
    }

    private List<String> collectRunningVdbsFromMirror(UnirestInstance uniREST, String baseUrl, String token, String mirrorSrcDbId) {
        // A failed tree fetch is logged and yields an empty list, which callers read as "no
        // running VDBs".
        List<String> runningVdbNames = new ArrayList<>();
        try {
            JSONObject treeResponse = getVolumesTreeFromMirror(uniREST, baseUrl, token, mirrorSrcDbId);
            JSONArray volumesArr = treeResponse.optJSONArray("volumes");
            if (volumesArr != null && volumesArr.length() > 0) {
                JSONObject rootVolume = volumesArr.getJSONObject(0);
                JSONArray children = rootVolume.optJSONArray("children");
                if (children != null) {
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject child = children.getJSONObject(i);
                        if ("VDB".equals(child.optString("type", ""))) {
                            runningVdbNames.add(child.optString("name", child.optString("id", "unknown")));
                        }
                    }
                }
            }
        } catch (AccServerException e) {
            logger.warn("Failed to check volumes tree for mirror srcDb {}: {}", mirrorSrcDbId, e.getMessage());
        }
        return runningVdbNames;
    }

    private LogHistory createDisableLogHistory(String sourceDatabaseId, MirroringDisableOverrideAction overrideAction) {
        // DELETE_MIRRORED gets the removal text; KEEP_MIRRORED, or any other value, gets the keep
        // text.
        LogHistory logHistory = LogHistory.builder()
            .id(settingsService.getNewId())
            .objectId(sourceDatabaseId)
            .operation(overrideAction == MirroringDisableOverrideAction.DELETE_MIRRORED ? "Remove Mirroring and mirrored data" : "Remove Mirroring and keep mirrored data")
            .uiCaption("Mirroring Info")
            .status(LogStatusEnum.IN_PROGRESS)
            .content("")
            .build();
        logService.addLogHistory(logHistory);
        return logHistory;
    }

    private List<SourceDatabase> getMirroredSourceDatabases() {
        // Any non-null mirror status counts as mirrored, including MIRRORING_FAILED and ABORTED.
        return daoAgentService.getAllSourceDatabases().stream().filter(sd -> sd.getMirrorStatus() != null).collect(Collectors.toList());
    }

    private void convertMirroredGiVolumesToDuplicate() {
        // Recomputes the mirrored set itself, so it has to run while the statuses are still set.
        List<SourceDatabase> mirroredSrcDbs = getMirroredSourceDatabases();
        for (SourceDatabase srcDb : mirroredSrcDbs) {
            List<Volume> volumes = volumeDao.getVolumesByParentId(srcDb.getId());
            for (Volume volume : volumes) {
                try {
                    VolumeType vt = VolumeType.valueOf(volume.getType());
                    if (vt.isGiVolume()) {
                        logger.info("Converting mirrored GI volume {} (type={}) to DUPLICATE", volume.getId(), volume.getType());
                        volumeDao.updateVolumeType(volume.getId(), VolumeType.DUPLICATE.name());
                    }
                } catch (IllegalArgumentException e) {
                    logger.warn("Unknown volume type '{}' for volume {}, skipping", volume.getType(), volume.getId());
                }
            }
        }
    }

    private void resetAllMirrorStatuses() {
        // Clears every status in two bulk calls, without per-record checks.
        logger.info("Resetting all mirror statuses on src_databases and snapshots");
        daoAgentService.resetAllSourceDatabaseMirrorStatuses();
        volumeDao.resetAllSnapshotMirrorStatuses();
    }

    /**
     * One login token is shared across all databases, but each per-database check opens its own
     * Unirest instance. The loop does not stop at the first hit, so every database is queried.
     */
    private boolean checkMirrorHasAnyMirroredData(final List<SourceDatabase> masterMirroredSrcDbs, final MirrorServerSettings settings) throws Exception {
        if (!isSshTunnelRunning()) {
            startSshTunnelWithSettings(settings);
        }
        boolean isThereAnyMirroredData = false;
        String baseUrl = buildMirrorBaseUrl(settings);
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            for (SourceDatabase srcDb : masterMirroredSrcDbs) {
                if (checkMirrorHasAnyMirroredData(srcDb, settings, token)) {
                    isThereAnyMirroredData = true;
                }
            }
        }
        return isThereAnyMirroredData;
    }

    private boolean checkMirrorHasAnyMirroredData(SourceDatabase srcDb, final MirrorServerSettings settings, final String token) throws Exception {
        if (!isSshTunnelRunning()) {
            startSshTunnelWithSettings(settings);
        }
        String baseUrl = buildMirrorBaseUrl(settings);
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String useToken = token;
            if (StringUtils.isBlank(useToken)) {
                useToken = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            }
            final MirrorParameters srcMp = srcDb.getMirrorParameters();
            if (srcMp == null) {
                return false;
            }
            // Falls back to the id derived with toMirrorId when no TDE id was stored.
            String mirrorSrcDbId = StringUtils.isNotBlank(srcMp.getTdeId()) ? srcMp.getTdeId() : toMirrorId(srcDb.getId());
            JSONObject treeResponse = getVolumesTreeFromMirror(uniREST, baseUrl, useToken, mirrorSrcDbId);
            JSONArray volumesArr = treeResponse.optJSONArray("volumes");
            if (volumesArr == null || volumesArr.isEmpty()) {
                return false;
            }
            // Returns true when any volume on the Mirror has a non-blank mirrorStatus; optString
            // yields "" for a missing key, which counts as not mirrored.
            for (int i = 0; i < volumesArr.length(); i++) {
                JSONObject volume = volumesArr.getJSONObject(i);
                final String mirrorStatus = volume.optString("mirrorStatus");
                if (StringUtils.isNotBlank(mirrorStatus)) {
                    return true;
                }
            }
            return false;
        }
    }

    private void sendDisableMirroringToMirror(MirrorServerSettings settings) throws Exception {
        // Null settings skip the call. A non-2xx reply is only logged, so the local disable goes
        // on even if the Mirror stays enabled.
        if (settings == null) {
            logger.debug("No mirror settings — skipping disable mirroring on mirror");
            return;
        }
        if (!isSshTunnelRunning()) {
            startSshTunnelWithSettings(settings);
        }
        String baseUrl = buildMirrorBaseUrl(settings);
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
            // The Mirror is always told KEEP_MIRRORED, so this call itself never deletes data on
            // the Mirror side.
            String url = baseUrl + "/v1/settings/mirroring?mirroring_override=KEEP_MIRRORED";
            ObjectNode body = mapper.createObjectNode();
            body.put("mirroringEnabled", false);
            HttpResponse<JsonNode> response = uniREST.post(url).header("Content-Type", "application/json").header("Accept", "application/json").header("Authorization", "Bearer " + token).body(body.toString()).asJson();
            if (response.getStatus() >= 200 && response.getStatus() < 300) {
                logger.info("Mirroring disabled on mirror host successfully");
            } else {
                logger.warn("Failed to disable mirroring on mirror. HTTP status: {}", response.getStatus());
            }
        }
    }

    /**
     * Before a Master incremental send, verify that the TDE on the mirror server
     * still has a mirrorStatus. It is cleared when mirroring was disabled on the
     * Mirror host with the option to preserve data.
     *
     * @return true when the send can proceed, false when it should be aborted.
     */
    private boolean isMirrorTdeStillMirrored(final MirrorParameters mp, final LogHistory logHistory) {
        // Fails open: missing parameters, unreadable settings, a non-2xx reply or any exception
        // all return true. Only a successful reply with a blank mirrorStatus returns false.
        if (mp == null || StringUtils.isBlank(mp.getTdeId())) {
            // no MirrorParameters or tdeId — can't verify here, allow the send to proceed
            return true;
        }

        MirrorServerSettings settings;
        try {
            MirroringParameters params = retrieveMirroringParameters();
            settings = params.getMirrorServerSettings();
        } catch (Exception e) {
            logger.warn("Failed to retrieve mirror server settings: {}", e.getMessage());
            return true;
        }
        if (settings == null) {
            return true;
        }

        try {
            if (!isSshTunnelRunning()) {
                startSshTunnelWithSettings(settings);
            }

            String baseUrl = buildMirrorBaseUrl(settings);
            try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
                String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());
                String url = baseUrl + "/v1/databases/src_db/" + mp.getTdeId();
                HttpResponse<JsonNode> response = uniREST.get(url)
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + token)
                    .asJson();
                if (response.getStatus() < 200 || response.getStatus() >= 300) {
                    logger.warn("Failed to fetch mirror TDE '{}' to verify mirrorStatus. HTTP status: {}", mp.getTdeId(), response.getStatus());
                    return true;
                }
                JSONObject mirrorTde = response.getBody().getObject();
                // A missing key or a JSON null both become null here, and null counts as blank in
                // the check below.
                String mirrorStatus = mirrorTde.has("mirrorStatus") && !mirrorTde.isNull("mirrorStatus") ? mirrorTde.optString("mirrorStatus", null) : null;
                if (StringUtils.isBlank(mirrorStatus)) {
                    String message = "Mirroring for this Source Database has been disabled on the Mirror host with the option to preserve data." +
                        " To proceed, either disable mirroring for this database from the Master host, or remove the Source Database registration on the Mirror host and run a Re-sync operation for this Source Database from the Master host.";
                    addLogLine(logHistory, message, "ERROR");
                    if (logHistory != null) {
                        logHistory.setStatus(LogStatusEnum.FAIL);
                        logService.updateLogHistoryStatus(logHistory);
                    }
                    broadcastWebsocketCommands(Collections.singletonList(BroadcastMessage.Command.REFRESH_TREE));
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to verify mirror TDE mirrorStatus: {}", e.getMessage());
            return true;
        }
    }

    /**
     * Every lookup failure (agents, TDE list, TDE not found) is logged and returns without an
     * error, so the local KEEP flow continues.
     */
    private void disableMirroringForTdeOnMirror(MirrorServerSettings settings, SourceDatabase srcDb, MirroringDisableOverrideAction overrideAction) throws Exception {
        MirrorParameters mp = srcDb.getMirrorParameters();
        if (mp == null || StringUtils.isBlank(mp.getTdeId())) {
            logger.warn("No mirror parameters for srcDb {}, skipping mirror-side TDE disable", srcDb.getId());
            return;
        }
        if (settings == null) {
            throw new AccServerException("Mirror Server Settings are not configured");
        }
        if (!isSshTunnelRunning()) {
            startSshTunnelWithSettings(settings);
        }
        String baseUrl = buildMirrorBaseUrl(settings);
        String mirrorTdeId = mp.getTdeId();
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());

            // Find mirror agent id
            String agentsUrl = baseUrl + "/v1/agents/source_agents";
            // The Mirror agent is found the same way as during registration: the first source
            // agent with a non-null mirrorStatus.
            HttpResponse<JsonNode> agentsResponse = uniREST.get(agentsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
            if (agentsResponse.getStatus() < 200 || agentsResponse.getStatus() >= 300) {
                logger.warn("Failed to get source agents from mirror. HTTP status: {}", agentsResponse.getStatus());
                return;
            }
            String mirrorAgentId = null;
            JSONArray agents = agentsResponse.getBody().getArray();
            for (int i = 0; i < agents.length(); i++) {
                JSONObject ag = agents.getJSONObject(i);
                if (ag.has("mirrorStatus") && !ag.isNull("mirrorStatus")) {
                    mirrorAgentId = ag.getString("id");
                    break;
                }
            }
            if (mirrorAgentId == null) {
                logger.warn("No mirror agent found on mirror server, skipping TDE disable");
                return;
            }

            // GET the mirror TDE's json
            String srcDbsUrl = baseUrl + "/v1/databases/src_dbs/" + mirrorAgentId;
            // The TDE list is filtered by the stored TDE id, not by name.
            HttpResponse<JsonNode> srcDbsResponse = uniREST.get(srcDbsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
            if (srcDbsResponse.getStatus() < 200 || srcDbsResponse.getStatus() >= 300) {
                logger.warn("Failed to get TDEs from mirror agent '{}'. HTTP status: {}", mirrorAgentId, srcDbsResponse.getStatus());
                return;
            }
            JSONObject mirrorTde = null;
            JSONArray tdes = srcDbsResponse.getBody().getArray();
            for (int i = 0; i < tdes.length(); i++) {
                JSONObject tde = tdes.getJSONObject(i);
                if (mirrorTdeId.equals(tde.optString("id", null))) {
                    mirrorTde = tde;
                    break;
                }
            }
            if (mirrorTde == null) {
                logger.warn("Mirror TDE '{}' not found among {} TDEs on mirror agent '{}'", mirrorTdeId, tdes.length(), mirrorAgentId);
                return;
            }

            // Clear mirrorStatus
            mirrorTde.remove("mirrorStatus");
            // The TDE's own JSON is sent back with mirrorStatus cleared, so the other fields stay
            // as the Mirror returned them.
            mirrorTde.put("mirrorStatus", (String) null);

            // Normalize refreshSchedule.startFromDate - fix date format to pass server validation
            if (mirrorTde.has("refreshSchedule") && !mirrorTde.isNull("refreshSchedule")) {
                // The offset is stripped rather than converted, then the value is parsed with the
                // first matching pattern and printed as "yyyy-M-d HH:mm" (month and day not
                // zero-padded). Both steps use the JVM's default time zone, so the written clock
                // time is kept.
                JSONObject schedule = mirrorTde.getJSONObject("refreshSchedule");
                String startFromDate = schedule.optString("startFromDate", null);
                if (startFromDate != null && startFromDate.contains("T")) {
                    // Removes a trailing "+02:00", "-0500" or "Z" before parsing.
                    String normalized = startFromDate.replaceAll("([+-]\\d{2}:?\\d{2}|Z)$", "");
                    String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"};
                    java.util.Date parsed = null;
                    for (String pattern : patterns) {
                        try {
                            parsed = new java.text.SimpleDateFormat(pattern).parse(normalized);
                            break;
                        } catch (Exception e) {
                            // try next pattern
                        }
                    }
                    if (parsed != null) {
                        schedule.put("startFromDate", new java.text.SimpleDateFormat("yyyy-M-d HH:mm").format(parsed));
                    } else {
                        logger.warn("Failed to reformat startFromDate '{}' — no matching ISO pattern", startFromDate);
                    }
                }
            }

            // PUT with modified TDE json
            String putUrl = baseUrl + "/v1/databases/src_db?mirroring_override=" + overrideAction.name();
            // The override action goes in the query string, and the Mirror decides from it what to
            // do with the data.
            logger.info("Sending PUT to mirror to disable mirroring for TDE '{}' with override={}", mirrorTdeId, overrideAction);
            HttpResponse<JsonNode> putResponse = uniREST.put(putUrl).header("Content-Type", "application/json").header("Accept", "application/json").header("Authorization", "Bearer " + token).body(mirrorTde.toString()).asJson();
            if (putResponse.getStatus() >= 200 && putResponse.getStatus() < 300) {
                logger.info("Mirroring disabled for TDE '{}' on mirror successfully", mirrorTdeId);
            } else {
                logger.warn("Failed to disable mirroring for TDE '{}' on mirror. HTTP status: {}, body: {}", mirrorTdeId, putResponse.getStatus(), putResponse.getBody());
            }
        }
    }

    private void deleteMirrorAgentLocally(AuthInfo authInfo) {
        // Deletes only the first local source agent with a non-null mirror status. Any error is
        // logged and swallowed.
        try {
            final List<? extends Agent> allAgents = daoAgentService.getSrcDao().getAllAgents();
            for (Agent agent : allAgents) {
                if (agent.getMirrorStatus() != null) {
                    logger.info("Deleting local mirror agent {}", agent.getId());
                    agentsServiceProvider.get().deleteAgent(agent.getId(), AgentType.Source, authInfo);
                    return;
                }
            }
            logger.debug("No local mirror agent found — nothing to delete");
        } catch (Exception e) {
            logger.warn("Failed to delete local mirror agent: {}", e.getMessage());
        }
    }

    private void deleteMirrorAgentFromMirror() throws Exception {
        // Runs only for the Master role with settings. Errors are logged and rethrown, and each
        // caller wraps this call in its own try.
        MirroringParameters params = retrieveMirroringParameters();
        if (params.getMirrorServerSettings() == null || params.getMirroringRole() != MirroringRole.MASTER) {
            logger.debug("No mirror settings or not Master role — skipping Mirror Agent deletion");
            return;
        }
        MirrorServerSettings settings = params.getMirrorServerSettings();
        String baseUrl = buildMirrorBaseUrl(settings);
        logger.info("Deleting Mirror Agent from mirror host");
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());

            // Find mirror agent id
            String agentsUrl = baseUrl + "/v1/agents/source_agents";
            HttpResponse<JsonNode> getResponse = uniREST.get(agentsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();

            String agentId = null;
            if (getResponse.getStatus() == 200) {
                JSONArray agents = getResponse.getBody().getArray();
                for (int i = 0; i < agents.length(); i++) {
                    final JSONObject ag = agents.getJSONObject(i);
                    if (ag.has("mirrorStatus") && !ag.isNull("mirrorStatus")) {
                        agentId = ag.getString("id");
                        break;
                    }
                }
            }

            if (agentId != null) {
                String deleteUrl = baseUrl + "/v1/agents/source_agent/" + agentId;
                logger.info("Deleting Mirror Agent {} from mirror", agentId);
                HttpResponse<JsonNode> deleteResponse = uniREST.delete(deleteUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
                if (deleteResponse.getStatus() >= 200 && deleteResponse.getStatus() < 300) {
                    logger.info("Mirror Agent successfully deleted from mirror");
                } else {
                    logger.warn("Failed to delete Mirror Agent from mirror. HTTP status: {}", deleteResponse.getStatus());
                }
            } else {
                logger.debug("No Mirror Agent found on mirror — nothing to delete");
            }
        } catch (Exception e) {
            logger.warn("Failed to delete Mirror Agent from mirror: {}", e.getMessage());
            throw e;
        }
    }

    private void addLogLine(final LogHistory logHistory, final String message) {
        addLogLine(logHistory, message, "INFO");
    }

    private void addLogLine(final LogHistory logHistory, final String message, final String level) {
        // A null log is ignored, so early error paths can call this freely.
        if (logHistory == null) {
            return;
        }
        // A new SimpleDateFormat per call, since concurrent worker threads write logs and
        // SimpleDateFormat is not thread-safe.
        String timestamp = new SimpleDateFormat(LOG_DATE_FORMAT).format(new java.util.Date());
        String line = MessageFormat.format("[{0}] [{1}] {2}", timestamp, level, message);
        String current = logHistory.getContent();
        // The whole content is persisted on every line, so each write grows with the log's length.
        logHistory.setContent(current == null ? line : current + "\n" + line);
        logService.updateLogHistoryContent(logHistory);
    }

    private String lockSnapshotForMirroring(String snapshotId) {
        // The key depends only on the snapshot id, so locking the same snapshot twice uses one
        // key. Only DELETE is blocked.
        String key = generateMirrorLockKey(snapshotId);
        Set<LockActionEnum> lockActions = new HashSet<>();
        lockActions.add(LockActionEnum.DELETE);
        lockManager.lock(key, new LockObject(new com.valnetra.server.model.InternalResource(snapshotId), null, lockActions));
        logger.debug("Locked snapshot {} for mirroring (key={})", snapshotId, key);
        return key;
    }

    private void unlockSnapshot(String lockKey) {
        // A null key is ignored, so callers can pass a key that was never taken or was already
        // handed off.
        if (lockKey != null) {
            lockManager.unLock(lockKey);
            logger.debug("Unlocked snapshot (key={})", lockKey);
        }
    }

    /**
     * Needs the Mirror agent; throws when it is missing. Existing mirrored TDEs with the same name
     * are deleted before the new one is created with force set, the local parameters, and copies
     * of the connection, storage and cloud fields.
     */
    private void registerTdeOnMirror(SourceDatabase srcDb, LogHistory logHistory, MirrorServerSettings settings) {
        final MirrorParameters mirrorParameters = srcDb.getMirrorParameters();
        String baseUrl = buildMirrorBaseUrl(settings);
        logger.info("Registering virtual TDE '{}' on mirror", srcDb.getName());
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());

            // Get mirror agent id from source agents on mirror
            String agentsUrl = baseUrl + "/v1/agents/source_agents";
            HttpResponse<JsonNode> agentsResponse = uniREST.get(agentsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
            if (agentsResponse.getStatus() < 200 || agentsResponse.getStatus() >= 300) {
                throw new AccServerException(MessageFormat.format("Failed to get source agents from mirror. HTTP status: {0}", agentsResponse.getStatus()));
            }

            String mirrorAgentId = null;
            JSONArray agents = agentsResponse.getBody().getArray();
            for (int i = 0; i < agents.length(); i++) {
                JSONObject ag = agents.getJSONObject(i);
                if (ag.has("mirrorStatus") && !ag.isNull("mirrorStatus")) {
                    mirrorAgentId = ag.getString("id");
                    break;
                }
            }

            if (mirrorAgentId == null) {
                throw new AccServerException("Mirror agent not found on mirror server. Cannot register TDE.");
            }

            // Check if TDE with the same name already exists on mirror (re-sync case).
            // If found with a mirrorStatus, delete the SourceDatabase on mirror first.
            String srcDbsUrl = baseUrl + "/v1/databases/src_dbs/" + mirrorAgentId;
            HttpResponse<JsonNode> srcDbsResponse = uniREST.get(srcDbsUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
            if (srcDbsResponse.getStatus() == 200) {
                JSONArray tdes = srcDbsResponse.getBody().getArray();
                for (int i = 0; i < tdes.length(); i++) {
                    JSONObject tde = tdes.getJSONObject(i);
                    // Every matching TDE is deleted, not only the first, so several copies from
                    // earlier re-syncs are all removed.
                    if (tde.has("mirrorStatus") && !tde.isNull("mirrorStatus") && srcDb.getName().equals(tde.optString("name", null))) {
                        logger.info("Virtual TDE '{}' already exists on mirror (id={}), skipping creation", srcDb.getName(), tde.getString("id"));
                        addLogLine(logHistory, MessageFormat.format("Deleting SourceDatabase {0} on mirror", tde.getString("id")));
                        deleteMirrorSourceDatabase(uniREST, baseUrl, token, tde.getString("id"));
                    }
                }
            }

            // Build full SourceDatabaseDto JSON
            ObjectNode body = mapper.createObjectNode();
            body.put("agentId", mirrorAgentId);
            body.put("name", srcDb.getName());
            body.put("type", srcDb.getType());
            body.put("mirrorStatus", SourceDatabaseMirrorType.MIRRORED.name());
            body.putPOJO("mirrorParameters", mirrorParameters);
            body.put("force", true);

            // Connection fields
            if (srcDb.getDescription() != null) body.put("description", srcDb.getDescription());
            if (srcDb.getDbUser() != null) body.put("dbUser", srcDb.getDbUser());
            if (srcDb.getDbPassword() != null) body.put("dbPassword", srcDb.getDbPassword());
            if (srcDb.getNewDbPassword() != null) body.put("newDbPassword", srcDb.getNewDbPassword());
            if (srcDb.getSysPassword() != null) body.put("sysPassword", srcDb.getSysPassword());
            if (srcDb.getBackupLogin() != null) body.put("backupLogin", srcDb.getBackupLogin());
            if (srcDb.getBackupPassword() != null) body.put("backupPassword", srcDb.getBackupPassword());

            // Primitive fields such as the port are always sent; object fields only when non-null.
            // encryptionEnabled is always false.
            body.put("dbPort", srcDb.getDbPort());
            if (srcDb.getDbService() != null) body.put("dbService", srcDb.getDbService());
            if (srcDb.getOsUser() != null) body.put("osUser", srcDb.getOsUser());
            if (srcDb.getDbSid() != null) body.put("dbSid", srcDb.getDbSid());
            if (srcDb.getDbHomeDir() != null) body.put("dbHomeDir", srcDb.getDbHomeDir());
            if (srcDb.getInstanceName() != null) body.put("instanceName", srcDb.getInstanceName());
            if (srcDb.getBackupPath() != null) body.put("backupPath", srcDb.getBackupPath());
            if (srcDb.getIsLocalBackupFolder() != null) body.put("isLocalBackupFolder", srcDb.getIsLocalBackupFolder());
            if (srcDb.getSourceDbName() != null) body.put("sourceDbName", srcDb.getSourceDbName());
            if (srcDb.getTnsAlias() != null) body.put("tnsAlias", srcDb.getTnsAlias());
            if (srcDb.getMssqlVdbUser() != null) body.put("mssqlVdbUser", srcDb.getMssqlVdbUser());
            if (srcDb.getMssqlVdbPassword() != null) body.put("mssqlVdbPassword", srcDb.getMssqlVdbPassword());
            body.put("parallelProcessNo", srcDb.getParallelProcessNo());
            body.put("compression", srcDb.isCompression());
            body.put("encryptionEnabled", false);
            body.put("dbScanEnabled", srcDb.isDbScanEnabled());
            body.put("isCopyOnlyBackup", srcDb.isCopyOnlyBackup());
            body.put("version", srcDb.getVersion());

            // Storage fields
            if (srcDb.getStorageType() != null) body.put("storageType", srcDb.getStorageType());
            body.put("capacityGB", srcDb.getCapacityGB());
            if (srcDb.getStorageUser() != null) body.put("storageUser", srcDb.getStorageUser());
            if (srcDb.getStoragePassword() != null) body.put("storagePassword", srcDb.getStoragePassword());
            if (srcDb.getIqn() != null) body.put("iqn", srcDb.getIqn());

            // Cloud parameters
            if (srcDb.getAwsParameters() != null) body.set("awsParameters", mapper.valueToTree(srcDb.getAwsParameters()));
            if (srcDb.getOracleRdsParameters() != null) body.set("oracleRdsParameters", mapper.valueToTree(srcDb.getOracleRdsParameters()));
            if (srcDb.getOraclePitrParameters() != null) body.set("oraclePitrParameters", mapper.valueToTree(srcDb.getOraclePitrParameters()));
            if (srcDb.getMssqlRdsParameters() != null) body.set("mssqlRdsParameters", mapper.valueToTree(srcDb.getMssqlRdsParameters()));
            if (srcDb.getMssqlAzureParameters() != null) body.set("mssqlAzureParameters", mapper.valueToTree(srcDb.getMssqlAzureParameters()));
            if (srcDb.getMysqlXtraBackupParameters() != null) body.set("mysqlXtraBackupParameters", mapper.valueToTree(srcDb.getMysqlXtraBackupParameters()));
            if (srcDb.getMysqlRdsParameters() != null) body.set("mysqlRdsParameters", mapper.valueToTree(srcDb.getMysqlRdsParameters()));
            if (srcDb.getPgNativeBackupParameters() != null) body.set("pgNativeBackupParameters", mapper.valueToTree(srcDb.getPgNativeBackupParameters()));

            // PDBs
            if (srcDb.getOraclePdbParameters() != null) {
                body.set("oraclePdbs", mapper.valueToTree(srcDb.getOraclePdbParameters()));
            }

            // VDB refresh metadata
            if (srcDb.getVdbRefreshMetadata() != null) {
                body.set("vdbRefreshMetadata", mapper.valueToTree(srcDb.getVdbRefreshMetadata()));
            }

            // Refresh schedule
            if (srcDb.getRefreshSchedule() != null) {
                // The copy lets the run count be reset to 0 for the Mirror without changing the
                // local database's schedule.
                ObjectNode refreshSchedule = srcDb.getRefreshSchedule().deepCopy();
                refreshSchedule.put("count", 0);
                body.set("refreshSchedule", refreshSchedule);
            }

            String createUrl = baseUrl + "/v1/databases/src_db";
            logger.info("Creating virtual TDE '{}' on mirror for agent {}", srcDb.getName(), mirrorAgentId);
            HttpResponse<JsonNode> createResponse = uniREST.post(createUrl).header("Accept", "application/json").header("Content-Type", "application/json").header("Authorization", "Bearer " + token).body(body.toString()).asJson();

            if (createResponse.getStatus() < 200 || createResponse.getStatus() >= 300) {
                // The response body goes into the message, so the Mirror's validation error
                // appears in the log.
                throw new AccServerException(MessageFormat.format("Failed to create virtual TDE on mirror. HTTP status: {0}, body: {1}", createResponse.getStatus(), createResponse.getBody()));
            }
            logger.info("Virtual TDE '{}' successfully registered on mirror", srcDb.getName());
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to register TDE on mirror: {0}", e.getMessage()));
        }
    }

    /**
     * The snapshot keeps the Master's id on the Mirror. Its parent is the mirror volume id, and
     * its sourcePath is built from the snapshot id, for example "pool/m123456789@s42".
     */
    private void registerSnapshotOnMirror(final String mirrorVolumePath, final String mirrorVolumeId, final Snapshot snapshot, final long dbSize, final MirrorServerSettings settings) {
        String baseUrl = buildMirrorBaseUrl(settings);
        logger.info("Registering virtual Snapshot '{}' on mirror", snapshot.getName());
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            String token = loginToMirror(baseUrl, settings.getAppUser(), settings.getAppPassword());

            ObjectNode body = mapper.createObjectNode();
            body.put("id", snapshot.getId());
            body.put("name", snapshot.getName());
            body.put("description", snapshot.getDescription());
            body.put("parentId", mirrorVolumeId);
            body.put("sourcePath", MessageFormat.format("{0}@{1}", mirrorVolumePath, snapshot.getId()));
            body.put("mirrorStatus", SnapshotMirrorType.MIRRORED.name());
            body.put("dbSize", dbSize);

            String createSnapshotUrl = baseUrl + "/v1/mirroring/snapshot";
            logger.info("Creating virtual Snapshot '{}' on mirror", snapshot.getName());
            HttpResponse<JsonNode> createResponse = uniREST.post(createSnapshotUrl).header("Accept", "application/json").header("Content-Type", "application/json").header("Authorization", "Bearer " + token).body(body.toString()).asJson();

            if (createResponse.getStatus() >= 200 && createResponse.getStatus() < 300) {
                logger.info("Virtual Snapshot '{}' successffully registered on mirror", snapshot.getName());
            } else {
                throw new AccServerException(MessageFormat.format("Failed to create virtual Snapshot on mirror. HTTP status: {0}, body: {1}", createResponse.getStatus(), createResponse.getBody()));
            }
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to register Snapshot on mirror: {0}", e.getMessage()));
        }
    }

    /**
     * Compares only the number before the first dot: "5.2.1" against "5.3.0" passes, "6.0" against
     * "5.9" fails.
     */
    private void validateMirrorVersion(final String baseUrl, final String token) throws Exception {
        String versionUrl = baseUrl + "/general/version";
        logger.debug("Checking mirror server version at {}", versionUrl);

        final String currentVersion = (String) settingsService.getVersion().get("artifactVersion");
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            HttpResponse<JsonNode> response = uniREST.get(versionUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                throw new AccServerException(MessageFormat.format("Failed to retrieve version from mirror server. HTTP status: {0}", response.getStatus()));
            }

            String mirrorVersion = response.getBody().getObject().getString("artifactVersion");

            final int localMajor = parseMajorVersion(currentVersion);
            final int mirrorMajor = parseMajorVersion(mirrorVersion);

            if (localMajor != mirrorMajor) {
                throw new AccServerException(MessageFormat.format(
                    "Mirror server version mismatch: current server major version is {0} (full: {1}), mirror server major version is {2} (full: {3})",
                    localMajor, currentVersion, mirrorMajor, mirrorVersion));
            }
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to retrieve version from mirror server: {0}", e.getMessage()));
        }
    }

    /**
     * The remote role must be exactly "MIRROR"; a missing role is reported as DISABLED in the
     * message.
     */
    private void validateMirrorRole(final String baseUrl, final String token) {
        String mirroringUrl = baseUrl + "/v1/settings/mirroring";
        logger.debug("Checking mirror server role at {}", mirroringUrl);
        try (UnirestInstance uniREST = UnirestUtils.spawnUnirestInstanceNoRetries(MIRROR_CONNECT_TIMEOUT_MS)) {
            HttpResponse<JsonNode> response = uniREST.get(mirroringUrl).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();

            if (response.getStatus() < 200 || response.getStatus() >= 300) {
                throw new AccServerException(MessageFormat.format("Failed to retrieve mirroring settings from mirror server. HTTP status: {0}", response.getStatus()));
            }

            String mirroringRole = response.getBody().getObject().optString("mirroringRole", null);
            if (!MirroringRole.MIRROR.name().equals(mirroringRole)) {
                final String actualRole = StringUtils.isNotBlank(mirroringRole) ? mirroringRole : "DISABLED";
                throw new AccServerException(MessageFormat.format("Mirror server is not configured as Mirror: expected role ''{0}'' but got ''{1}''", MirroringRole.MIRROR.name(), actualRole));
            }
        } catch (AccServerException e) {
            throw e;
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Failed to retrieve mirroring settings from mirror server: {0}", e.getMessage()));
        }
    }

    private static int parseMajorVersion(final String version) {
        try {
            // "12.4.0" gives 12. "v12.4" and null both throw, and are reported as an unparseable
            // version.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (Exception e) {
            throw new AccServerException(MessageFormat.format("Cannot parse version string: ''{0}''", version));
        }
    }

    /**
     * Checks run on the caller's thread. Any running operation is signalled and given 1 s, then
     * the request is refused if a database-level worker is still present. The worker deletes the
     * Mirror's copy and runs a new full send.
     */
    public void triggerResync(String giVolumeId) {
        Volume giVolume = volumeDao.getVolume(giVolumeId);
        if (giVolume == null) {
            throw new AccServerException(MessageFormat.format("No GI volume found ''{0}''", giVolumeId));
        }
        SourceDatabase srcDb = daoAgentService.getSourceDatabase(giVolume.getParentId());
        if (srcDb == null) {
            throw new AccServerException(MessageFormat.format("No TDE found ''{0}''", giVolume.getParentId()));
        }

        String sourceDatabaseId = srcDb.getId();
        String logObjectId = giVolume.getId();

        triggerAbortSend(giVolumeId);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (activeSrcDbOps.containsKey(sourceDatabaseId)) {
            throw new AccServerException(MessageFormat.format("A mirroring operation is still active for source database ''{0}''. Please wait for it to finish or abort it first.", sourceDatabaseId));
        }

        Thread thread = new Thread(() -> {
            LogHistory logHistory = null;
            try {
                logger.info("Re-sync started for srcDb {}", sourceDatabaseId);
                // The status moves to MIRRORING before the log entry exists; a failure before that
                // point reaches the error handler with a null log.
                daoAgentService.updateSourceDatabaseMirrorStatus(sourceDatabaseId, SourceDatabaseMirrorType.MIRRORING.name());
                broadcastWebsocketRefreshTreeCommand();

                logHistory = LogHistory.builder().id(settingsService.getNewId()).objectId(logObjectId).operation("Re-sync Full Volume Send").uiCaption("Mirroring Info").status(LogStatusEnum.IN_PROGRESS).content("").build();
                logService.addLogHistory(logHistory);

                addLogLine(logHistory, MessageFormat.format("Starting Re-sync for srcDb {0}", sourceDatabaseId));
                // The old copy is removed first, since performFullSend creates new random ids and
                // would otherwise leave the previous copy on the Mirror.
                performMirrorCleanup(sourceDatabaseId, logHistory);

                // Abort checkpoint between the cleanup and the send, turning a pending abort into
                // an exception the handler records as ABORTED.
                checkAborted(sourceDatabaseId);
                Snapshot latestSnapshot = volumeDao.getLatestSnapshotByParentId(giVolume.getId());
                if (latestSnapshot == null) {
                    addLogLine(logHistory, "No snapshots found for GI volume, cannot perform Initial Full Send", "ERROR");
                    throw new AccServerException(MessageFormat.format("No snapshots found for GI volume ''{0}''", giVolume.getId()));
                }

                performFullSend(sourceDatabaseId, giVolume, latestSnapshot, logHistory);

                addLogLine(logHistory, "Re-sync Full Volume Send completed successfully");
                logHistory.setStatus(LogStatusEnum.OK);
                logService.updateLogHistoryStatus(logHistory);
                logger.info("Re-sync completed successfully for srcDb {}", sourceDatabaseId);
                createMirroringEvent(MessageFormat.format("Re-sync Full Volume Send for source database ''{0}'' completed successfully", sourceDatabaseId), EventSeverity.INFO, "Re-sync Full Volume Send", sourceDatabaseId, BroadcastMessage.Status.COMPLETE);
            } catch (Exception e) {
                handleMirroringError(sourceDatabaseId, logHistory, "Re-sync", e);
            } finally {
                activeSrcDbOps.remove(sourceDatabaseId);
            }
        }, "resync-" + sourceDatabaseId);

        // Registered with put after the containsKey check above.
        activeSrcDbOps.put(sourceDatabaseId, new MirroringOperation(thread));
        thread.start();
    }

    private void checkAborted(String sourceDatabaseId) {
        // Throws an ordinary AccServerException; callers tell it apart from a failure by
        // re-reading the same flag in handleMirroringError.
        MirroringOperation op = activeSrcDbOps.get(sourceDatabaseId);
        if (op != null && op.aborted.get()) {
            throw new AccServerException("Operation aborted by user");
        }
    }

    private JSONObject getVolumesTreeFromMirror(UnirestInstance uniREST, String baseUrl, String token, String mirrorSrcDbId) {
        // Non-2xx throws AccServerException, which the pre-check helpers catch while cleanup lets
        // it propagate.
        String url = baseUrl + "/v1/lvm/volumes_tree/" + mirrorSrcDbId;
        HttpResponse<JsonNode> response = uniREST.get(url).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
        if (response.getStatus() >= 200 && response.getStatus() < 300) {
            return response.getBody().getObject();
        }
        throw new AccServerException(MessageFormat.format("Failed to get volumes tree from mirror for ''{0}''. HTTP status: {1}", mirrorSrcDbId, response.getStatus()));
    }

    private void deleteMirrorVolume(UnirestInstance uniREST, String baseUrl, String token, String volumeId) {
        // Uses the Mirror's mirroring endpoint for the volume; non-2xx throws and stops the
        // cleanup.
        String url = baseUrl + "/v1/mirroring/volume/" + volumeId;
        HttpResponse<JsonNode> response = uniREST.delete(url).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
        if (response.getStatus() >= 200 && response.getStatus() < 300) {
            return;
        }
        throw new AccServerException(MessageFormat.format("Failed to delete mirror volume ''{0}''. HTTP status: {1}", volumeId, response.getStatus()));
    }

    private void deleteMirrorSourceDatabase(UnirestInstance uniREST, String baseUrl, String token, String mirrorSrcDbId) {
        // Unlike the volume delete, a failure here is only logged.
        String url = baseUrl + "/v1/databases/src_db/" + mirrorSrcDbId;
        HttpResponse<JsonNode> response = uniREST.delete(url).header("Accept", "application/json").header("Authorization", "Bearer " + token).asJson();
        if (response.getStatus() < 200 || response.getStatus() >= 300) {
            logger.warn("Failed to delete mirror SourceDatabase '{}'. HTTP status: {}", mirrorSrcDbId, response.getStatus());
        }
    }

    /**
     * The timeout counts from the last decrease in the child count, not from the start. Example:
     * counts 3, 3, 2, 2, 2... — each drop resets the clock, and the first poll always counts as a
     * change because lastCount starts at Integer.MAX_VALUE.
     */
    private void pollUntilChildrenGone(UnirestInstance uniREST, String baseUrl, String token, String mirrorSrcDbId, String sourceDatabaseId, LogHistory logHistory) {
        long lastChangeTime = System.currentTimeMillis();
        int lastCount = Integer.MAX_VALUE;
        while (true) {
            checkAborted(sourceDatabaseId);
            try {
                // Sleeping before the first check gives the Mirror time to start deleting; an
                // interrupt is turned into an exception with the flag restored.
                Thread.sleep(RESYNC_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AccServerException("Interrupted while waiting for VDB deletion on mirror");
            }

            JSONObject tree = getVolumesTreeFromMirror(uniREST, baseUrl, token, mirrorSrcDbId);
            JSONArray vols = tree.optJSONArray("volumes");
            int currentCount = 0;
            if (vols != null && vols.length() > 0) {
                JSONArray children = vols.getJSONObject(0).optJSONArray("children");
                currentCount = children != null ? children.length() : 0;
            }

            if (currentCount == 0) {
                break;
            }
            if (currentCount < lastCount) {
                lastCount = currentCount;
                lastChangeTime = System.currentTimeMillis();
                addLogLine(logHistory, MessageFormat.format("VDB deletion in progress ({0} remaining)", currentCount));
            }
            if (System.currentTimeMillis() - lastChangeTime > RESYNC_NO_CHANGE_TIMEOUT_MS) {
                throw new AccServerException(MessageFormat.format("VDB deletion timed out: {0} VDB(s) still remain on mirror after {1,number,#}s without progress", currentCount, RESYNC_NO_CHANGE_TIMEOUT_MS / 1000));
            }
        }
    }

    /**
     * A fixed 30 s from the start, with no reset on progress; with 5 s sleeps that is about six
     * polls before timing out.
     */
    private void pollUntilVolumesEmpty(UnirestInstance uniREST, String baseUrl, String token, String mirrorSrcDbId, String sourceDatabaseId, LogHistory logHistory) {
        long startTime = System.currentTimeMillis();
        while (true) {
            checkAborted(sourceDatabaseId);
            try {
                Thread.sleep(RESYNC_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AccServerException("Interrupted while waiting for GI deletion on mirror");
            }

            JSONObject tree = getVolumesTreeFromMirror(uniREST, baseUrl, token, mirrorSrcDbId);
            JSONArray vols = tree.optJSONArray("volumes");
            if (vols == null || vols.length() == 0) {
                break;
            }

            if (System.currentTimeMillis() - startTime > RESYNC_NO_CHANGE_TIMEOUT_MS) {
                throw new AccServerException(MessageFormat.format("GI deletion timed out: volume still present on mirror after {0,number,#}s", RESYNC_NO_CHANGE_TIMEOUT_MS / 1000));
            }
        }
    }

    // ======================== Helpers ========================

    public static @NonNull String generateMirrorLockKey(final Snapshot snapshot) {
        // Same key as the String overload, taken from the snapshot's id.
        return generateMirrorLockKey(snapshot.getId());
    }

    public static @NonNull String generateMirrorLockKey(final String snapshotId) {
        // Returns the same string for the same id, for example "mirror-lock-s42". This is what
        // lets the anchor hand-off and unlockSnapshots release a lock without its stored key.
        return "mirror-lock-" + snapshotId;
    }

}
