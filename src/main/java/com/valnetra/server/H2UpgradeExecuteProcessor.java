/*
 * Brings an embedded H2 database schema up to date by running SQL scripts packaged under an
 * H2_UPGRADE resource folder. The packaged folder is first recreated in the working directory,
 * then validated: every top-level entry must be a directory named as a dotted number that holds
 * only .sql files, and no two names may compare equal. The db_version row in PROPERTIES decides
 * which version folders are newer. Those run in ascending version order, with files inside a
 * folder run in sorted name order, and the row is advanced after each folder's last file.
 */
package com.valnetra.server;

import com.valnetra.server.exceptions.AccServerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.NotFoundException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class H2UpgradeExecuteProcessor {

    private final static Logger logger = LoggerFactory.getLogger(H2UpgradeExecuteProcessor.class);

    private static final String H2_UPGRADE_RESOURCE = "H2_UPGRADE";

    /**
     * Removes a directory tree; the walk is sorted in reverse so children come before their
     * parent, because a directory can only be deleted once empty. An IO failure during the walk is
     * logged and rethrown unchecked.
     */
    private static void deleteDirectoryIfExists(final String directoryPath) {
        logger.debug("deleteDirectoryIfExists: {}", directoryPath);
        final Path path = Paths.get(directoryPath);
        if (Files.exists(path)) {
            try {
                try (Stream<Path> paths = Files.walk(path)) {
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
            } catch (IOException e) {
                logger.error("Unexpected error during deleting directory: " + directoryPath, e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Tries the name with and without its first character, against both the class loader and the
     * class, since the two resolve names differently; all four lookups run before a non-null one
     * is taken, and NotFoundException is thrown if none resolves.
     */
    private static URL getResource(String resourceName) {
        return Stream.of(
                        ServerApp.class.getClassLoader().getResource(resourceName),
                        ServerApp.class.getResource(resourceName),
                        ServerApp.class.getClassLoader().getResource(resourceName.substring(1)),
                        ServerApp.class.getResource(resourceName.substring(1)))
                .filter(Objects::nonNull)
                .findAny()
                .orElseThrow(NotFoundException::new);
    }

    /**
     * Extracts a folder from the jar holding the resource into targetDir; an existing targetDir
     * makes this a no-op, which is why the caller deletes it first. The resource must resolve to a
     * jar URL or the cast fails.
     */
    private static void copyResourcesToDirectory(final String resourceDir, final String targetDir) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            logger.debug("copyResourcesToDirectory.mkdirs {}", targetDir);
            dir.mkdirs();
        } else {
            return;
        }

        JarURLConnection urlConnection = (JarURLConnection) getResource(resourceDir).openConnection();
        try (JarFile jar = urlConnection.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            final String path = urlConnection.getEntryName();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                final String name = entry.getName();
                // Keeps only entries below the folder, not the folder entry itself; for example
                // "H2_UPGRADE/1.2/a.sql" with path "H2_UPGRADE" is written as "1.2/a.sql" under
                // targetDir.
                if (name.startsWith(path + "/") && !name.equals(path + "/")) { //filter according to the path
                    logger.debug("found path: " + name.substring(path.length() + 1));
                    File file = new File(targetDir, name.substring(path.length() + 1));
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        try (InputStream is = jar.getInputStream(entry); FileOutputStream fos = new FileOutputStream(file)) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The steps must run in this order, since the checks and scripts read the freshly copied
     * folder.
     */
    static void executeH2DatabaseUpgradingScripts(final Jdbi jdbi) throws URISyntaxException, IOException {

        logger.debug("executeH2DatabaseUpgradingScripts");

        //Delete if exists old directory
        deleteDirectoryIfExists(H2_UPGRADE_RESOURCE);

        //Copy upgrade sql files onto fs from resources
        copyResourcesToDirectory(File.separator + H2_UPGRADE_RESOURCE, H2_UPGRADE_RESOURCE);

        //Get copied resources
        final File h2UpgradeFolder = Optional.of(H2_UPGRADE_RESOURCE).map(File::new).filter(f -> f.exists() && !ArrayUtils.isEmpty(f.listFiles())).orElse(null);

        if (h2UpgradeFolder == null) {
            logger.info("Skip H2 DB update because ''{}'' directory does not exist in  ''{}'' or is empty", H2_UPGRADE_RESOURCE, new File("").getAbsolutePath());
            return;
        }

        checkH2DbUpgradingRequirements(h2UpgradeFolder);

        // Held in an AtomicReference so the handle lambda can set it; a missing db_version row is
        // inserted as "0", which makes every version folder newer.
        AtomicReference<String> dbVersion = new AtomicReference<>("0");

        jdbi.useHandle(handle -> {
            var result = handle.createQuery("SELECT VALUE FROM PROPERTIES p WHERE p.NAME = 'db_version'").mapTo(String.class);
            Optional<String> value = result.findFirst();
            if (value.isPresent()) {
                dbVersion.set(value.get());
            } else {
                int updateCount = handle.createUpdate("INSERT INTO PROPERTIES(name, value) VALUES ('db_version', '0')").execute();
                if (updateCount <= 0) {
                    throw new AccServerException("Insertion db_version properties has been failed");
                }
                dbVersion.set("0");
            }
        });

        // Versions compare numerically part by part: with db_version "1.2" and folders 1.1, 1.2
        // and 1.10, only 1.10 runs, since 10 is greater than 2.
        List<File> listNextVersionFolders = Arrays.stream(Objects.requireNonNull(h2UpgradeFolder.listFiles())).
                filter(File::isDirectory)
                .sorted((first, second) -> compareVersions(first.getName(), second.getName()))
                .filter(folder -> compareVersions(folder.getName(), dbVersion.get()) > 0)
                .collect(Collectors.toList());

        for (File versionFolder : listNextVersionFolders) {

            File[] sqlFiles = Objects.requireNonNull(versionFolder.listFiles());
            // Sorting by name fixes the run order inside a folder and makes the last array element
            // the file that records the version.
            Arrays.sort(sqlFiles);

            for (File sqlFile : sqlFiles) {
                try {
                    // Each file runs in its own transaction, so a failure rolls back only that file
                    // and leaves earlier files committed. The version moves with the folder's last
                    // file, so a folder that stops halfway runs again on the next start.
                    jdbi.useTransaction(handle -> {
                        Script script = handle.createScript(readFileContent(sqlFile));
                        // A file with no statements is skipped.
                        if (ObjectUtils.isNotEmpty(script.getStatements())) {
                            script.execute();
                        }
                        // An identity check against the array's last element, so only the folder's
                        // final file updates db_version.
                        if (sqlFile == sqlFiles[sqlFiles.length - 1]) {
                            int updateCount = handle.createUpdate("UPDATE PROPERTIES SET VALUE = :dbVersion WHERE NAME = 'db_version'")
                                    .bind("dbVersion", versionFolder.getName()).execute();
                            if (updateCount < 1) {
                                throw new AccServerException(MessageFormat.format("Updating properties db version to {0} value has been failed.", versionFolder.getName()));
                            }
                        }
                    });
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    throw new AccServerException(e);
                }

            }

        }
    }

    /**
     * Throws AccServerException on the first failed rule, so no script runs against an invalid
     * layout.
     */
    private static void checkH2DbUpgradingRequirements(File h2UpgradeFolder) {

        if (!versionFoldersOrdered(h2UpgradeFolder)) {
            throw new AccServerException("Version folders are not ordered.");
        }

        if (!versionFoldersContainsSqlFile(h2UpgradeFolder)) {
            throw new AccServerException("Version folders must contain at least one sql file.");
        }

    }

    /**
     * After sorting, neighbours can only fail the strict check when they compare equal, such as
     * "1" and "1.0" or "1.01" and "1.1". Names that are not dotted integers throw
     * NumberFormatException from the comparator. Every entry counts here, not only directories.
     */
    private static boolean versionFoldersOrdered(File directory) {

        List<String> dbVersions = Arrays.stream(Objects.requireNonNull(directory.list())).sorted(H2UpgradeExecuteProcessor::compareVersions).collect(Collectors.toList());

        for (int i = 1; i < dbVersions.size(); i++) {
            if (compareVersions(dbVersions.get(i - 1), dbVersions.get(i)) >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Splits on dots and compares the parts as integers, treating a missing part as 0: "1.2"
     * against "1.10" is negative at the second part, and "1" against "1.0" gives 0. Parts are
     * trimmed; a non-numeric or empty part throws NumberFormatException.
     */
    static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");

        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;

            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
        }

        return 0;
    }

    /**
     * Any top-level file, empty version folder, or folder entry without the sql extension fails
     * the check, including subdirectories.
     */
    private static boolean versionFoldersContainsSqlFile(File directory) {
        File[] versionFolders = Objects.requireNonNull(directory.listFiles());
        for (File versionFolder : versionFolders) {
            if (!versionFolder.isDirectory()) {
                return false;
            } else {

                File[] sqlFiles = versionFolder.listFiles();

                if (ObjectUtils.isEmpty(sqlFiles)) {
                    return false;
                }

                for (File sqlFile : sqlFiles) {
                    if (!FilenameUtils.isExtension(sqlFile.getName(), "sql")) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Rejoins lines with "\n" whatever the file's original line endings; FileReader decodes with
     * the platform default charset.
     */
    private static String readFileContent(File file) throws IOException {
        StringBuilder fileContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                fileContent.append(line).append("\n");
            }
        }
        return fileContent.toString();
    }

    /**
     * Throws even when reached through reflection, so no instance can be created.
     */
    private H2UpgradeExecuteProcessor() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
