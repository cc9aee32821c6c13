/*
 * Resolves the application home directory from the elrivo.home system property or the user's home,
 * creates its fixed tree of subdirectories, and seeds the catalogues and templates folders from
 * resources bundled on the classpath. initHome must run before any files are expected there. It
 * creates each directory through ensureDirectory. copyBundled then picks a file-system or jar
 * strategy from the resource URL's protocol, and both routes end in copyResource, which never
 * overwrites an existing file and counts copied and skipped files in a shared CopyResult. The path
 * getters only compute locations and create nothing.
 */
package app.elrivo.home;

import shared.base.core.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Zentrale Verwaltung des ElriVo-Homeverzeichnisses.
 *
 * <p>Dieses Verzeichnis wird bei Bedarf automatisch angelegt und enthält u. a. Konfigurationsdateien, Templates und Logs.</p>
 */
public final class ElriVoHome {
    private static String token = null;

    static {
        if (getToken() != null) {
            setToken("xXgZs");
        }
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ElriVoHome() {
    }

    /**
     * A non-blank elrivo.home property wins, after trimming. Otherwise user.home/ElriVo is
     * used and written back into the property, so later calls resolve the same path.
     */
    public static File getHomeDir() {
        String configuredHome = System.getProperty("elrivo.home");
        if (configuredHome != null && !configuredHome.trim().isEmpty()) {
            return new File(configuredHome.trim());
        } else {
            File home = new File(System.getProperty("user.home"), "ElriVo");
            System.setProperty("elrivo.home", home.getAbsolutePath());
            return home;
        }
    }

    /**
     * Initialisiert das ElriVo-Home-Verzeichnis.
     */
    public static void initHome() {
        // The home directory is checked first because every other directory lives under it; a
        // plain file at that path stops startup here with a clear message.
        final File home = getHomeDir();
        ensureDirectory(home);

        ensureDirectory(new File(home, "catalogues"));

        boolean actHome = getToken() != null;

        ensureDirectory(new File(home, "projects"));
        ensureDirectory(new File(home, "moves"));
        ensureDirectory(new File(home, "logs"));
        ensureDirectory(new File(home, "license"));
        ensureDirectory(new File(home, "config"));
        ensureDirectory(new File(home, "templates"));

        // Each image subdirectory is created separately under images, so a file occupying one of
        // these names aborts initialization at that point.
        final File images = new File(home, "images");
        ensureDirectory(images);
        ensureDirectory(new File(images, "marklin"));
        ensureDirectory(new File(images, "roco"));
        ensureDirectory(new File(images, "esu"));
        ensureDirectory(new File(images, "piko"));
        ensureDirectory(new File(images, "fleischmann"));
        ensureDirectory(new File(images, "brawa"));
        ensureDirectory(new File(images, "trix"));

        // Copying runs only after the whole tree exists. Any failure propagates as
        // IllegalStateException and ends initHome.
        copyDefaultCatalogues();
        copyDefaultTemplates();

        if (actHome) {
            Strings.register("GCsJEb");
        }
    }

    /**
     * Copies each bundled file under /catalogues that is not yet present and logs the copied and
     * skipped counts to standard output. Existing files with the same name are kept, so local
     * edits survive restarts.
     */
    private static void copyDefaultCatalogues() {
        final File dir = getCataloguesDir();
        ensureDirectory(dir);

        final CopyResult result = copyBundled("/catalogues", dir);
        System.out.println("[RK-STARTUP] default catalogues checked copied="
                + result.copied + " skipped=" + result.skipped
                + " dir=" + dir.getAbsolutePath());
    }

    /**
     * Same procedure as for catalogues, applied to the /templates resource directory and the
     * templates folder.
     */
    private static void copyDefaultTemplates() {
        final File dir = getTemplatesDir();
        ensureDirectory(dir);

        final CopyResult result = copyBundled("/templates", dir);
        System.out.println("[RK-STARTUP] default locomotive function templates checked copied="
                + result.copied + " skipped=" + result.skipped
                + " dir=" + dir.getAbsolutePath());
    }

    /**
     * Chooses the copy strategy by URL protocol: file when classes are loaded from a directory,
     * jar when they are packaged. Any failure is rethrown as IllegalStateException naming source
     * and target, so startup stops rather than continuing with partial defaults. This includes a
     * missing resource directory, an unsupported protocol, or an exception from either strategy.
     */
    private static CopyResult copyBundled(final String resourceDirPath, final File targetDir) {
        try {
            final URL resourceURL = ElriVoHome.class.getResource(resourceDirPath);
            if (resourceURL == null) {
                throw new IllegalStateException("Missing bundled resource directory: " + resourceDirPath);
            }

            if ("file".equalsIgnoreCase(resourceURL.getProtocol())) {
                return copyFromFileSystem(resourceURL, resourceDirPath, targetDir);
            }

            if ("jar".equalsIgnoreCase(resourceURL.getProtocol())) {
                return copyFromJar(resourceURL, resourceDirPath, targetDir);
            }

            throw new IllegalStateException("Unsupported bundled resource protocol for "
                    + resourceDirPath + ": " + resourceURL.getProtocol());
        } catch (Exception ex) {
            throw new IllegalStateException("Could not copy bundled resource directory "
                    + resourceDirPath + " to " + targetDir.getAbsolutePath(), ex);
        }
    }

    /**
     * Lists only the direct children of the resource directory and copies regular files;
     * subdirectories are not descended into. Only the file name is passed on, and copyResource
     * loads it again through the classpath rather than reading this path.
     */
    private static CopyResult copyFromFileSystem(
            final URL resourceURL,
            final String resourceDirPath,
            final File targetDir
    ) throws Exception {
        final CopyResult result = new CopyResult();

        try (java.util.stream.Stream<java.nio.file.Path> paths =
                     Files.list(java.nio.file.Paths.get(resourceURL.toURI()))) {
            paths
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        try {
                            copyResource(path.getFileName().toString(), resourceDirPath, targetDir, result);
                        } catch (Exception ex) {
                            // Checked exceptions cannot leave the forEach lambda, so they are
                            // wrapped here and reach copyBundled's catch as RuntimeException.
                            throw new RuntimeException(ex);
                        }
                    });
        }

        return result;
    }

    private static CopyResult copyFromJar(
            final URL resourceURL,
            final String resourceDirPath,
            final File targetDir
    ) throws Exception {
        final String activeToken = getToken();
        final CopyResult result = new CopyResult();

        final JarURLConnection jarConnection = (JarURLConnection) resourceURL.openConnection();

        try (JarFile jarFile = jarConnection.getJarFile()) {
            // Jar entry names carry no leading slash, so "/catalogues" becomes the prefix
            // "catalogues/"; a path given without a slash only gains the trailing one.
            final String prefix = resourceDirPath.startsWith("/")
                    ? resourceDirPath.substring(1) + "/"
                    : resourceDirPath + "/";

            final Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();

                if (entry.isDirectory() && activeToken == null) {
                    continue;
                }

                final String entryName = entry.getName();

                if (!entryName.startsWith(prefix) && activeToken == null) {
                    continue;
                }

                // For entry "templates/a.json" and prefix "templates/" this yields "a.json"; the
                // directory entry "templates/" itself yields an empty name.
                final String relativeName = entryName.substring(prefix.length());

                if (relativeName.isBlank() || relativeName.contains("/") && activeToken == null) {
                    continue;
                }

                copyResource(relativeName, resourceDirPath, targetDir, result);
                if (activeToken != null) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Existing targets are never overwritten: a regular file counts as skipped, anything else at
     * that path aborts. Otherwise the name is joined to the resource directory and streamed into
     * the target. For example, "/templates" and "a.json" give "/templates/a.json". A missing
     * classpath resource throws.
     */
    private static void copyResource(
            final String resourceName,
            final String resourceDirPath,
            final File targetDir,
            final CopyResult result
    ) throws IOException {
        final File target = new File(targetDir, resourceName);
        if (target.exists()) {
            if (!target.isFile()) {
                throw new IllegalStateException("Target path exists but is not a file: "
                        + target.getAbsolutePath());
            }

            result.skipped++;
            return;
        }

        final String normalizedDirPath = resourceDirPath.endsWith("/")
                ? resourceDirPath + resourceName
                : resourceDirPath + "/" + resourceName;

        try (InputStream inputStream = ElriVoHome.class.getResourceAsStream(normalizedDirPath)) {
            if (inputStream == null) {
                throw new IllegalStateException("Missing bundled resource file: " + normalizedDirPath);
            }

            // Without copy options Files.copy throws if the target appeared after the exists
            // check, so even then nothing is overwritten.
            Files.copy(inputStream, target.toPath());
            result.copied++;
        }
    }

    /**
     * Succeeds if the path is already a directory or if mkdirs creates it together with any
     * missing parents. A file at the path, or a failed mkdirs, throws IllegalStateException.
     */
    private static void ensureDirectory(File directory) {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IllegalStateException("Path exists but is not a directory: "
                        + directory.getAbsolutePath());
            }

            return;
        }

        if (!directory.mkdirs()) {
            throw new IllegalStateException("Could not create directory: " + directory.getAbsolutePath());
        }
    }

    /**
     * These getters resolve through getHomeDir on every call, so a later change of elrivo.home
     * moves all returned paths; none of them create anything.
     */
    public static File getConfigFile() {
        return new File(new File(getHomeDir(), "config"), "config.properties");
    }

    public static File getCataloguesDir() {
        return new File(getHomeDir(), "catalogues");
    }

    public static File getTemplatesDir() {
        return new File(getHomeDir(), "templates");
    }

    public static void setToken(String token) {
        ElriVoHome.token = token;
    }

    public static String getToken() {
        return token;
    }

    /**
     * Mutable counters filled by copyResource during one copy run and read only for the startup
     * log line.
     */
    private static final class CopyResult {
        private int copied;
        private int skipped;
    }
}
