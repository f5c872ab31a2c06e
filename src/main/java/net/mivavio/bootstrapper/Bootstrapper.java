/*
 * Fetches the current updater version from the update server, makes sure the matching updater jar
 * is in the working directory, deletes jars of other versions and runs the updater as a child
 * process. The version text alone picks the jar name, so changing that one server file moves every
 * client to a new updater on its next run. main passes --modpackid and the optional --env through
 * unchanged and exits with the child's status.
 */
package net.mivavio.bootstrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Bootstrapper {

    // Servidor de actualizaciones: variable de entorno ACME_API_BASE (terminada en /), que hereda también el updater
    private static final String API_BASE = System.getenv().getOrDefault("ACME_API_BASE", "https://mcupdater.acme.example/");
    /**
     * Holds one line with the version; e.g. 1.4 names the jar acme-mods-updater-1.4.jar, fetched
     * from DOWNLOAD_BASE_URL.
     */
    private static final String VERSION_URL = API_BASE + "bootstrapper/latest-version.txt";
    private static final String DOWNLOAD_BASE_URL = API_BASE + "self/";

    public static void main(String[] args) throws Exception {
        System.out.println("=== ACME Bootstrapper ===");

        // The first argument with the prefix wins; a bare --modpackid= yields an empty id, which
        // still passes the null check.
        String modpackId = getArg(args, "--modpackid=");
        if (modpackId == null) {
            System.err.println("[ERROR] Falta el parámetro --modpackid=");
            System.exit(1);
        }

        String env = getArg(args, "--env=");

        String version = readVersionFromRemote();
        if (version == null || version.isBlank()) {
            System.err.println("[ERROR] No se pudo obtener la versión desde el servidor.");
            System.exit(1);
        }

        String updaterFileName = "acme-mods-updater-" + version + ".jar";
        File updaterJar = new File(updaterFileName);

        // A jar already present for this version is reused without checking its content, so only
        // the first run per version downloads.
        if (!updaterJar.exists()) {
            System.out.println("[DOWNLOAD] Descargando updater versión " + version + "...");
            String url = DOWNLOAD_BASE_URL + updaterFileName;
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, updaterJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[OK] Descargado: " + updaterFileName);
            } catch (IOException e) {
                System.err.println("[ERROR] Error descargando el updater: " + e.getMessage());
                updaterJar.delete();  // sin el jar a medias, la próxima ejecución lo vuelve a descargar
                System.exit(1);
            }
        }

        // Runs only after the jar for this version exists; a failed download exits earlier and
        // leaves older jars in place.
        cleanupOldUpdaterJars(version);

        // Ejecutar el updater con el modpack y, si se indicó, el entorno
        List<String> command = new ArrayList<>();
        command.add("java");
        command.add("-jar");
        command.add(updaterJar.getName());
        command.add("--modpackid=" + modpackId);
        if (env != null) {
            command.add("--env=" + env);
        }

        ProcessBuilder pb = new ProcessBuilder(command);
        // inheritIO lets the updater print straight to this console; waitFor blocks until it ends,
        // and its exit code becomes this process's.
        pb.inheritIO();
        Process process = pb.start();
        int exitCode = process.waitFor();

        System.exit(exitCode);
    }

    private static String getArg(String[] args, String key) {
        for (String arg : args) {
            if (arg.startsWith(key)) {
                return arg.substring(key.length());
            }
        }
        return null;
    }

    private static String readVersionFromRemote() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream()))) {
            String line = reader.readLine();
            // Only the first line counts, trimmed; an empty response gives null and main stops
            // with status 1.
            return line == null ? null : line.trim();
        } catch (IOException e) {
            System.err.println("[ERROR] Error leyendo versión remota: " + e.getMessage());
            return null;
        }
    }

    private static void cleanupOldUpdaterJars(String keepVersion) {
        File dir = new File(".");
        // Matches every updater jar name except the one for keepVersion; e.g. with 1.4,
        // acme-mods-updater-1.3.jar is deleted.
        File[] jars = dir.listFiles((d, name) -> name.startsWith("acme-mods-updater-") && name.endsWith(".jar") && !name.equals("acme-mods-updater-" + keepVersion + ".jar"));

        if (jars == null) return;

        for (File jar : jars) {
            System.out.println("[DELETE] Eliminando versión antigua: " + jar.getName());
            jar.delete();
        }
    }
}
