/*
 * Runs the built bootstrapper jar as a child process, as the launcher would, with a folder serving
 * as the server through file: URLs. setUp publishes the build's version as the latest bootstrapper
 * version. The bootstrap helpers add the jar command and default env, then delegate to
 * ModsUpdaterTest.run, which returns the exit code and merged output.
 */
package net.mivavio.bootstrapper;

import net.mivavio.modsupdater.ModsUpdaterTest.Result;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static net.mivavio.modsupdater.ModsUpdaterTest.JAVA;
import static net.mivavio.modsupdater.ModsUpdaterTest.cuttingServer;
import static net.mivavio.modsupdater.ModsUpdaterTest.run;
import static net.mivavio.modsupdater.ModsUpdaterTest.write;
import static org.junit.jupiter.api.Assertions.*;

// Ejecuta target/acme-bootstrapper.jar como el launcher, con el updater empaquetado servido desde una carpeta (URL file:)
public class BootstrapperIT {

    /**
     * Built from the same "version" property that setUp serves, so the jar the bootstrapper
     * fetches has the name of the jar copied from target.
     */
    static final String UPDATER = "acme-mods-updater-" + System.getProperty("version") + ".jar";

    @TempDir
    Path tmp;
    Path server;
    Path work;
    Path inst;

    @BeforeEach
    void setUp() throws Exception {
        server = tmp.resolve("server");
        work = Files.createDirectories(tmp.resolve("work"));
        // Creating inst/mods and taking its parent yields an instance folder that already has the
        // mods subfolder the updater requires.
        inst = Files.createDirectories(tmp.resolve("inst/mods")).getParent();
        write(server.resolve("bootstrapper/latest-version.txt"), System.getProperty("version") + "\n");
    }

    Result bootstrap(Map<String, String> env, String... args) throws Exception {
        // The child runs in work, where updater jars are kept; the jar path is made absolute
        // because the child's working directory differs from the test's.
        return run(work, env, List.of(JAVA, "-jar", Path.of("target/acme-bootstrapper.jar").toAbsolutePath().toString()), args);
    }

    Result bootstrap(String... args) throws Exception {
        // Overloads given an explicit map replace this default entirely, which the failure test
        // uses to drop INST_MC_DIR or move ACME_API_BASE.
        return bootstrap(Map.of("ACME_API_BASE", server.toUri().toString(), "INST_MC_DIR", inst.toString()), args);
    }

    @Test
    void downloadsTheUpdaterDeletesOlderOnesAndRunsItWithTheSameModpackAndEnv() throws Exception {
        Files.createDirectories(server.resolve("self"));
        Files.copy(Path.of("target", UPDATER), server.resolve("self/" + UPDATER));
        write(server.resolve("pack/hecho.txt"), "hecho");
        write(server.resolve("pack/beta.json"), """
                {"mods": [], "config": [], "files": [{"url": "%s", "target": "hecho.txt"}]}
                """.formatted(server.resolve("pack/hecho.txt").toUri()));
        write(work.resolve("acme-mods-updater-0.1.jar"), "viejo");

        Result result = bootstrap("--modpackid=pack", "--env=beta");
        assertEquals(0, result.code(), result.out());
        assertTrue(Files.exists(work.resolve(UPDATER)));
        assertFalse(Files.exists(work.resolve("acme-mods-updater-0.1.jar")));
        // hecho.txt only comes from beta.json, so it shows the updater ran with the same modpack
        // id, env and INST_MC_DIR.
        assertEquals("hecho", Files.readString(inst.resolve("hecho.txt")));
    }

    @Test
    void stopsWithCode1WithoutModpackIdVersionOrDownloadAndPassesOnTheUpdatersCode() throws Exception {
        assertEquals(1, bootstrap().code());
        // The server has no self folder yet, so the updater download fails.
        Result download = bootstrap("--modpackid=pack");
        assertEquals(1, download.code());
        assertTrue(download.out().contains("[ERROR] Error descargando el updater"), download.out());
        // la versión llega entera, pero el jar se corta a medias: no debe quedar en la carpeta
        assertEquals(1, bootstrap(Map.of("ACME_API_BASE", cuttingServer(System.getProperty("version") + "\n")), "--modpackid=pack").code());
        // The cutting server answers every request, the jar request included, with the same
        // unterminated chunked body.
        assertFalse(Files.exists(work.resolve(UPDATER)));
        // tmp has no bootstrapper/latest-version.txt, so the version lookup fails.
        assertEquals(1, bootstrap(Map.of("ACME_API_BASE", tmp.toUri().toString()), "--modpackid=pack").code());
        // With the jar already present and no INST_MC_DIR, the updater exits 1; the bootstrapper
        // must return that code and show the updater's output.
        Files.copy(Path.of("target", UPDATER), work.resolve(UPDATER));
        Result result = bootstrap(Map.of("ACME_API_BASE", server.toUri().toString()), "--modpackid=pack");
        assertEquals(1, result.code());
        assertTrue(result.out().contains("INST_MC_DIR"), result.out());
    }
}
