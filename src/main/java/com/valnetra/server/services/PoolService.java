/*
 * Drives ZFS storage on this host and, in cloud mode, its FSx counterpart: datasets, zvols,
 * clones, snapshots, NFS sharing, iSCSI targets and deep copies. Every local operation builds a
 * shell command string and hands it to run, which executes it and returns the trimmed output; a
 * failed command reaches callers as AccServerException, which some methods inspect by message text
 * to tolerate or translate. Paths arrive with a leading slash, dataset strips it before zfs sees
 * them, and returned source paths get it back. The iSCSI methods resolve a target id to its portal
 * group by re-parsing the targetcli listing each time, so a target must exist before LUNs or
 * credentials can be attached to it. Cloud calls go through awsFsxService and block in
 * awaitAvailable until the resource is usable.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerApp;
import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.ServerAppConfiguration.PoolSettings;
import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.enums.AgentType;
import com.valnetra.server.enums.PoolType;
import com.valnetra.server.enums.VolumeType;
import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.exceptions.ObjectBusyException;
import com.valnetra.server.model.Pool;
import com.valnetra.server.model.Volume;
import com.valnetra.server.model.VolumeDbSize;
import com.valnetra.server.model.representation.response.AvailableSpaceResponse;
import com.valnetra.server.utils.CommandLineExecutorUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage pool: datasets, snapshots, NFS shares and iSCSI targets, and their cloud counterparts. The pools are
 * configured (config.yml); the ZFS host is driven with zfs and targetcli. A volume's source path is "/" + its dataset,
 * a snapshot's path is dataset@snapshotId; mount directories are the ones zfs reports.
 */
@Singleton
public class PoolService {

    private final static Logger logger = LoggerFactory.getLogger(PoolService.class);
    /**
     * Upper bound for the polling in awaitAvailable: 30 minutes, 1,800,000 ms.
     */
    private static final long CLOUD_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(30);
    private static final String IQN_PREFIX = "iqn.2003-01.org.linux-iscsi.valnetra:";
    /**
     * Percent used when the pools_utilization_threshold setting is not stored or blank.
     */
    private static final int DEFAULT_UTILIZATION_THRESHOLD = 90;
    /**
     * Captures the IQN from a target line of the targetcli tree, the first non-space run starting
     * at "iqn".
     */
    private static final Pattern TARGET = Pattern.compile("o- (iqn\\S+)");
    /**
     * Captures the portal group tag, e.g. 3 from "o- tpg3 "; the trailing space makes the digits
     * end there.
     */
    private static final Pattern TPG = Pattern.compile("o- tpg(\\d+) ");
    /**
     * Captures the backstore name from a LUN line of the form "[block/NAME ".
     */
    private static final Pattern BLOCK = Pattern.compile("\\[block/(\\S+) ");

    private final ServerAppConfiguration configuration;
    private final SettingsService settingsService;
    private final AwsFsxService awsFsxService;

    @Inject
    public PoolService(ServerAppConfiguration configuration, SettingsService settingsService, AwsFsxService awsFsxService) {
        this.configuration = configuration;
        this.settingsService = settingsService;
        this.awsFsxService = awsFsxService;
    }

    /** The pool of a dataset, mount or snapshot path: "main_pool" for "main_pool/a@s" and for "/main_pool/a". */
    public static String parsePoolName(String zfsPath) {
        // Example: "/main_pool/a" becomes "main_pool/a", the first slash is at index 9, so the
        // result is "main_pool"; a string with no slash comes back whole.
        String dataset = dataset(zfsPath);
        int slash = dataset.indexOf('/');
        return slash < 0 ? dataset : dataset.substring(0, slash);
    }

    /** Where agents reach this server: its configured URL. */
    public URI getRegisterHost() {
        return URI.create(configuration.getUrl());
    }

    /** Returns the snapshot path, dataset@snapshotId. */
    public String createSnapshot(String volumeSourcePath, String snapshotId) {
        // The leading slash is dropped, so "/main_pool/a" with id "s1" gives "main_pool/a@s1".
        String snapshotPath = dataset(volumeSourcePath) + "@" + snapshotId;
        run("zfs snapshot " + snapshotPath);
        return snapshotPath;
    }

    /** Returns the ARN of the snapshot once it is available; its last segment is the snapshot id. */
    public String createSnapshotInCloud(String volumeId, String snapshotId) {
        // create-snapshot returns before the snapshot is usable, so the id is polled before the
        // ARN is handed out.
        JsonNode snapshot = awsFsxService.fsx("create-snapshot --volume-id " + volumeId + " --name " + snapshotId).get("Snapshot");
        awaitAvailable("snapshot", snapshot.get("SnapshotId").asText());
        return snapshot.get("ResourceARN").asText();
    }

    public void deleteSnapshot(String snapshotPath, boolean forceDeleteUnknownDependentClones) {
        try {
            // Without -R, zfs refuses to destroy a snapshot that still has clones; -R also
            // destroys those clones and everything depending on them.
            run((forceDeleteUnknownDependentClones ? "zfs destroy -R " : "zfs destroy ") + snapshotPath);
        } catch (AccServerException e) {
            // A missing snapshot counts as already deleted, so repeating the delete succeeds; this
            // relies on the exact zfs error wording.
            if (!e.getMessage().contains("could not find any snapshots")) {
                throw e;
            }
            logger.info("Snapshot {} is gone already", snapshotPath);
        }
    }

    public void deleteSnapshotInCloud(String snapshotId) {
        awsFsxService.fsx("delete-snapshot --snapshot-id " + snapshotId);
    }

    public String getSnapshotSize(String snapshotPath, boolean humanReadable) {
        // -H drops the header line, and -p prints exact bytes rather than a rounded size such as
        // "1.5G".
        return run("zfs get -H " + (humanReadable ? "" : "-p ") + "-o value used " + snapshotPath);
    }

    public void rollbackSnapshot(String snapshotPath) {
        // -r destroys snapshots newer than the target, which zfs demands before it rolls back past
        // them.
        run("zfs rollback -r " + snapshotPath);
    }

    /** In cloud mode: "volumePath|volumeId" of a new volume named name under the main pool. */
    public String createGIVolume(String name, boolean encryption) {
        if (awsFsxService.isCloudMode()) {
            // In cloud mode the encryption flag plays no part and name is passed to FSx unchanged.
            return createVolumeInCloud(name, null);
        }
        // A null name gets 8 random lowercase alphanumerics, e.g. "main_pool/k3x9q2ab", returned
        // as "/main_pool/k3x9q2ab".
        String dataset = getMainPoolName() + "/" + (name == null ? RandomStringUtils.randomAlphanumeric(8).toLowerCase() : name);
        run("zfs create " + encryption(encryption) + dataset);
        return "/" + dataset;
    }

    public String createGIVolumeFixedSize(String volumeId, int capacityGB, boolean encryption) {
        String dataset = getMainPoolName() + "/" + volumeId;
        // -V makes a zvol, a block device of fixed size, e.g. capacityGB 20 gives "-V 20G"; these
        // devices are what addMappedLUNToTarget exposes under /dev/zvol.
        run("zfs create -V " + capacityGB + "G " + encryption(encryption) + dataset);
        return "/" + dataset;
    }

    public void waitForVolume(String volumeId) {
        String command = "zfs list -H -o name " + getMainPoolName() + "/" + volumeId;
        // Polls for up to about a minute, once a second, while the listing comes back blank.
        for (int i = 0; i < 60 && CommandLineExecutorUtils.executeCommandLine(command, true).isBlank(); i++) {
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
        }
        // A last listing goes through run after the loop, so a dataset that never appeared is
        // reported the way run reports any failed command.
        run(command);
    }

    public String createClone(String volumeId, String snapshotPath) {
        // The clone lands in the snapshot's own pool, not necessarily the main one: "sec/a@s" with
        // id "v2" gives "sec/v2".
        String dataset = parsePoolName(snapshotPath) + "/" + volumeId;
        run("zfs clone " + snapshotPath + " " + dataset);
        return "/" + dataset;
    }

    /** A clone of the snapshot (its ARN) under the main pool; returns "volumePath|volumeId". */
    public String createVolumeFromSnapshotInCloud(String name, String snapshotPath) {
        return createVolumeInCloud(name, snapshotPath);
    }

    /** Tags the volume with the volume type as key and the URL as value. */
    public void addNewTagInVolume(String cloudVolumeId, VolumeType volumeType, String url) {
        // tag-resource takes an ARN, not a volume id, so the ARN is looked up first.
        String arn = awsFsxService.fsx("describe-volumes --volume-ids " + cloudVolumeId).at("/Volumes/0/ResourceARN").asText();
        ArrayNode tags = ServerApp.getObjectMapper().createArrayNode();
        // Builds a one-element array [{"Key":TYPE,"Value":url}], passed single-quoted as one shell
        // argument.
        tags.addObject().put("Key", volumeType.name()).put("Value", url);
        awsFsxService.fsx("tag-resource --resource-arn " + arn + " --tags " + quote(tags.toString()));
    }

    public String buildVolumePath(String uniqueId, boolean target) {
        return "/" + getMainPoolName() + "/" + uniqueId;
    }

    public void volumeRecordSize(String path, String recordSize) {
        run("zfs set recordsize=" + recordSize + " " + dataset(path));
    }

    public void deleteVolume(String sourcePath, boolean forceDeleteUnknownDependentClones) {
        try {
            // -r destroys the dataset's own snapshots and children; -R additionally destroys
            // clones of them elsewhere.
            run((forceDeleteUnknownDependentClones ? "zfs destroy -R " : "zfs destroy -r ") + dataset(sourcePath));
        } catch (AccServerException e) {
            // A busy dataset becomes ObjectBusyException so callers can tell it from other
            // failures, which are rethrown unchanged.
            if (e.getMessage().contains("dataset is busy")) {
                throw new ObjectBusyException(e.getMessage());
            }
            throw e;
        }
    }

    /** Deletes the volume with its child volumes and snapshots. */
    public void deleteVolumeRecursivelyInCloud(String volumeId) {
        awsFsxService.fsx("delete-volume --volume-id " + volumeId
                + " --open-zfs-configuration '{\"Options\":[\"DELETE_CHILD_VOLUMES_AND_SNAPSHOTS\"]}'");
    }

    public String getMainPoolName() {
        // Throws AccServerException when no MAIN pool is configured.
        return pool(PoolType.MAIN).getName();
    }

    public void shareVolume(String path, String volumeType, Set<String> hosts) {
        // Null hosts are dropped and the rest joined with colons: {"h1","h2"} gives
        // sharenfs='rw=h1:h2,no_root_squash'; an empty set gives 'rw,no_root_squash', with no host
        // restriction.
        String hostList = hosts.stream().filter(Objects::nonNull).collect(Collectors.joining(":"));
        run("zfs set sharenfs='rw" + (hostList.isEmpty() ? "" : "=" + hostList) + ",no_root_squash' " + dataset(path));
    }

    public void unshareVolume(String path) {
        run("zfs set sharenfs=off " + dataset(path));
    }

    public void changeVolumeMode(String path) {
        // The directory comes from zfs, since a mountpoint need not equal the dataset path.
        run("chmod 777 " + mountpoint(path));
    }

    /** Gives the mount directory the owner and group of the directory it is mounted in, and returns them. */
    public Pair<String, String> changeVolumeOwner(String path) {
        String mountpoint = mountpoint(path);
        // --reference copies owner and group from the parent directory; stat then reads back what
        // was set.
        run("chown --reference=" + new File(mountpoint).getParent() + " " + mountpoint);
        // "%U %G" prints e.g. "root root", split on the space into owner and group.
        String[] owner = run("stat -c '%U %G' " + mountpoint).split(" ");
        return Pair.of(owner[0], owner[1]);
    }

    public String generateIqnName(String volumeId) {
        return generateIqnName(volumeId, getMainPoolName());
    }

    public String generateIqnName(String volumeId, String poolName) {
        // Lowercased with underscores turned into hyphens: pool "Main_Pool" and volume "V_1" give
        // the prefix followed by "main-pool.v-1".
        return IQN_PREFIX + (poolName + "." + volumeId).toLowerCase().replace('_', '-');
    }

    /** Target ids by IQN; a target's id is the tag of its portal group. */
    public Map<String, Integer> getIscsiTargets() {
        Map<String, Integer> targets = new LinkedHashMap<>();
        String iqn = null;
        // Depth 2 lists targets and their portal groups; each tpg line is attributed to the target
        // line above it, and a target with several groups keeps the last one.
        for (String line : run("targetcli ls /iscsi 2").split("\n")) {
            Matcher target = TARGET.matcher(line);
            Matcher tpg = TPG.matcher(line);
            if (target.find()) {
                iqn = target.group(1);
            } else if (tpg.find()) {
                targets.put(iqn, Integer.valueOf(tpg.group(1)));
            }
        }
        return targets;
    }

    public void addIscsiTarget(int targetId, String iqn) {
        run("targetcli /iscsi create " + iqn);
        // A newly created target comes with tpg1; any other id needs its own group, the default
        // removed, and a portal added, since a new group has none.
        if (targetId != 1) {
            String target = "targetcli /iscsi/" + iqn;
            run(target + " create " + targetId);
            run(target + " delete 1");
            run(target + "/tpg" + targetId + "/portals create");
        }
    }

    public void addMappedLUNToTarget(String targetId, String volumeId) {
        addMappedLUNToTarget(targetId, volumeId, getMainPoolName());
    }

    public void addMappedLUNToTarget(String targetId, String volumeId, String poolName) {
        String tpg = "targetcli " + tpgPath(targetId);
        // The backstore name includes the pool, so equal volume ids in different pools do not
        // collide, e.g. "main_pool-v7".
        String name = poolName + "-" + volumeId;
        run("targetcli /backstores/block create name=" + name + " dev=/dev/zvol/" + poolName + "/" + volumeId);
        run(tpg + "/luns create /backstores/block/" + name);
        // generate_node_acls=1 lets any initiator log in without a per-initiator ACL, and
        // demo_mode_write_protect=0 makes those sessions writable.
        run(tpg + " set attribute generate_node_acls=1 demo_mode_write_protect=0");
    }

    /** CHAP credentials of discovery: the initiator's (incoming) or the target's (outgoing). */
    public void addISCSIAuthentication(String user, String password, boolean incoming) {
        // Incoming sets userid/password; outgoing sets mutual_userid/mutual_password.
        String prefix = incoming ? "" : "mutual_";
        run("targetcli /iscsi set discovery_auth enable=1 " + prefix + "userid=" + quote(user) + " " + prefix + "password=" + quote(password));
    }

    public void bindUserToAccessLUN(String targetId, String user, String password) {
        String tpg = "targetcli " + tpgPath(targetId);
        // Authentication is switched on for the portal group before its credentials are set.
        run(tpg + " set attribute authentication=1");
        run(tpg + " set auth userid=" + quote(user) + " password=" + quote(password));
    }

    public void persistIscsiConfiguration() {
        // targetcli changes live in the kernel only until this saves them, so they survive a
        // restart.
        run("targetcli saveconfig");
    }

    /** The target id, or a value <= 0 when there is none. */
    public int getTIdByIqn(String iqn, boolean failIfAbsent) {
        Integer targetId = getIscsiTargets().get(iqn);
        if (targetId == null && failIfAbsent) {
            throw new AccServerException(MessageFormat.format("iSCSI target ''{0}'' was not found", iqn));
        }
        // 0 stands for absent when failIfAbsent is false.
        return targetId == null ? 0 : targetId;
    }

    /** Deletes the target and the block storage objects of its LUNs. */
    public void deleteTargetIscsi(String targetId) {
        String tpg = tpgPath(targetId);
        // The LUN listing is read before the target goes, because afterwards its LUNs can no
        // longer be listed; the matcher is consumed later.
        Matcher block = BLOCK.matcher(run("targetcli ls " + tpg + "/luns 1"));
        // "/iscsi/IQN/tpgN" split on "/" gives "", "iscsi", IQN, "tpgN", so index 2 is the IQN.
        run("targetcli /iscsi delete " + tpg.split("/")[2]);
        // Backstores are deleted only after the target, whose LUNs referred to them.
        while (block.find()) {
            run("targetcli /backstores/block delete " + block.group(1));
        }
    }

    public String getZfsPoolIP(AgentType agentType, PoolType poolType) {
        // The first configured pool of that type.
        return pool(poolType).getIp();
    }

    public List<Pool> getAllPools() {
        // The pool name serves as both id and name.
        return configuration.getPools().stream().map(p -> new Pool(p.getName(), p.getName(), p.getType().name()))
                .collect(Collectors.toList());
    }

    /** Refuses when the pool's used share reaches the pools_utilization_threshold setting (percent). */
    public void checkCriticalUtilization(String poolName) {
        // Exact byte counts of used and available, split on whitespace.
        String[] usedAndAvailable = run("zfs get -H -p -o value used,available " + poolName).split("\\s+");
        long used = Long.parseLong(usedAndAvailable[0]);
        // Integer percent of used over the total: used 900, available 100 gives 90, which reaches
        // the default threshold and throws.
        long utilization = used * 100 / (used + Long.parseLong(usedAndAvailable[1]));
        int threshold = settingsService.getProperty(SettingsDao.POOLS_UTILIZATION_THRESHOLD, Integer.class, DEFAULT_UTILIZATION_THRESHOLD);
        if (utilization >= threshold) {
            throw new AccServerException(MessageFormat.format("The pool ''{0}'' is {1}% full, which reaches the critical utilization of {2}%",
                    poolName, utilization, threshold));
        }
    }

    /** Whether the database fits the space available in the main pool. */
    public AvailableSpaceResponse checkThatDbFitsAvailableSpace(VolumeDbSize volumeDbSize)
            throws IOException, InterruptedException {
        long available = Long.parseLong(run("zfs get -H -p -o value available " + getMainPoolName()));
        // A size exactly equal to the available bytes still fits.
        return new AvailableSpaceResponse(volumeDbSize.getDbSize() <= available, volumeDbSize.getDbSize(), available);
    }

    /** Sends the snapshot into targetPath (a pool, by default the SECONDARY one) as dataset volumeId; returns its source path. */
    public String createDeepCopy(String volumeId, String originSnapshotPath, String targetPath, boolean encryption) {
        String dataset = deepCopyDataset(targetPath, volumeId);
        // The pipe runs in the shell; -w sends the raw encrypted stream, so the copy stays
        // encrypted and needs loadSecurityEncryptedKey before it can be mounted.
        run("zfs send " + (encryption ? "-w " : "") + originSnapshotPath + " | zfs receive " + dataset);
        return "/" + dataset;
    }

    public void loadSecurityEncryptedKey(String targetPath, String volumeId) {
        // Uses the same dataset name createDeepCopy computed from targetPath and volumeId.
        run("zfs load-key " + deepCopyDataset(targetPath, volumeId));
    }

    public void forceDeleteDeepCopy(Volume volume) {
        // Prefers the recorded source path and falls back to recomputing the name createDeepCopy
        // used.
        run("zfs destroy -r " + (StringUtils.isNotEmpty(volume.getSourcePath()) ? dataset(volume.getSourcePath())
                : deepCopyDataset(volume.getTargetPath(), volume.getId())));
    }

    /** Kills the send and receive processes of the volume's deep copy, so that the copy fails. */
    public void createDeepCopyForceStop(String volumeId) {
        List<ProcessHandle> copies = ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").matches(".*zfs receive \\S+/" + volumeId)).collect(Collectors.toList());
        if (copies.isEmpty()) {
            throw new AccServerException(MessageFormat.format("There is no running deep copy of volume ''{0}''", volumeId));
        }
        copies.forEach(p -> {
            // Children go before the matched process itself, so the send side of the pipe is ended
            // too.
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        });
    }

    private String createVolumeInCloud(String name, String snapshotArn) {
        // The configured main pool name is sent as the FSx parent volume id.
        ObjectNode openZfs = ServerApp.getObjectMapper().createObjectNode().put("ParentVolumeId", getMainPoolName());
        if (snapshotArn != null) {
            // A snapshot ARN turns the creation into a clone of that snapshot.
            openZfs.putObject("OriginSnapshot").put("SnapshotARN", snapshotArn).put("CopyStrategy", "CLONE");
        }
        JsonNode volume = awsFsxService.fsx("create-volume --volume-type OPENZFS --name " + name
                + " --open-zfs-configuration " + quote(openZfs.toString())).get("Volume");
        awaitAvailable("volume", volume.get("VolumeId").asText());
        // Volume path and volume id joined by "|".
        return volume.at("/OpenZFSConfiguration/VolumePath").asText() + "|" + volume.get("VolumeId").asText();
    }

    /** Waits until the FSx volume or snapshot (kind) is AVAILABLE. */
    private void awaitAvailable(String kind, String id) {
        // E.g. kind "volume" reads "/Volumes/0/Lifecycle" from the describe-volumes output.
        String pointer = "/" + StringUtils.capitalize(kind) + "s/0/Lifecycle";
        // The deadline is fixed once; each round polls, returns on AVAILABLE, throws on FAILED or
        // after the deadline, otherwise waits 5 seconds.
        for (long end = System.currentTimeMillis() + CLOUD_TIMEOUT_MS; ; ) {
            String lifecycle = awsFsxService.fsx("describe-" + kind + "s --" + kind + "-ids " + id).at(pointer).asText();
            if ("AVAILABLE".equals(lifecycle)) {
                return;
            }
            if ("FAILED".equals(lifecycle) || System.currentTimeMillis() > end) {
                throw new AccServerException(MessageFormat.format("The {0} ''{1}'' is {2}", kind, id, lifecycle));
            }
            Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
        }
    }

    private PoolSettings pool(PoolType type) {
        return configuration.getPools().stream().filter(p -> p.getType() == type).findFirst()
                .orElseThrow(() -> new AccServerException(MessageFormat.format("No {0} pool is configured", type)));
    }

    private String deepCopyDataset(String targetPath, String volumeId) {
        // An empty targetPath falls back to the SECONDARY pool, e.g. "sec/v9"; otherwise the path
        // minus its slash is the parent.
        return (StringUtils.isEmpty(targetPath) ? pool(PoolType.SECONDARY).getName() : dataset(targetPath)) + "/" + volumeId;
    }

    private String mountpoint(String path) {
        return run("zfs get -H -o value mountpoint " + dataset(path));
    }

    /** The portal group of the target, /iscsi/IQN/tpgID. */
    private String tpgPath(String targetId) {
        // Each call re-runs the targetcli listing; a non-numeric targetId throws
        // NumberFormatException.
        return getIscsiTargets().entrySet().stream().filter(e -> e.getValue() == Integer.parseInt(targetId))
                .map(e -> "/iscsi/" + e.getKey() + "/tpg" + targetId).findFirst()
                .orElseThrow(() -> new AccServerException(MessageFormat.format("iSCSI target {0} was not found", targetId)));
    }

    private static String dataset(String path) {
        // Removes a single leading slash; a path without one is returned unchanged.
        return StringUtils.removeStart(path, "/");
    }

    private static String encryption(boolean encryption) {
        return encryption ? "-o encryption=on " : "";
    }

    private static String quote(String value) {
        // Shell single-quoting: a'b becomes 'a'\''b', closing, escaping and reopening the quote.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static String run(String command) {
        // Trimming removes the trailing newline, so single values parse and compare directly.
        return CommandLineExecutorUtils.executeCommandLine(command, false).trim();
    }
}
