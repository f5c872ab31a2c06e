/*
 * Runs ModsUpdater in a child JVM on the test class path, as the bootstrapper does, against a
 * folder served through file: URLs, and checks exit codes, console output and the files left in
 * the instance. The static helpers JAVA, Result, run, write and cuttingServer are shared with
 * BootstrapperIT. setUp creates the pack folder, the base URL above it and an instance with a mods
 * folder. Each test writes a definition into the pack folder, then calls update, which goes
 * through run.
 */
package net.mivavio.modsupdater;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

// Ejecuta el updater como proceso hijo, como lo hace el Bootstrapper, contra un servidor que es una carpeta (URL file:)
public class ModsUpdaterTest {

    /**
     * The java launcher of the JVM running the tests, so children use the same runtime.
     */
    public static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    public record Result(int code, String out) {}

    public static Result run(Path dir, Map<String, String> env, List<String> program, String... args) throws Exception {
        List<String> command = new ArrayList<>(program);
        command.addAll(List.of(args));
        // stderr is merged into stdout so out holds both streams and a single read drains the
        // child.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // The inherited INST_MC_DIR is removed first so the variable exists only when env supplies
        // it.
        pb.environment().remove("INST_MC_DIR");
        pb.environment().putAll(env);
        Process process = pb.start();
        // Output is read to the end before waitFor, so a chatty child cannot block on a full pipe;
        // decoding uses the platform default charset.
        String out = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), out);
    }

    public static Path write(Path file, String content) throws Exception {
        // Missing parent folders are created, so nested paths like config/a/b can be written in
        // one call.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    // Servidor HTTP que a cada petición responde body en un trozo (chunked) y corta la conexión antes del final
    public static String cuttingServer(String body) throws Exception {
        // Port 0 picks a free port on loopback; 50 is the accept backlog.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Skips the request line and headers up to the blank line; if the client
                    // closes first, readLine returns null, the exception ends the thread and the
                    // server stops answering.
                    while (!reader.readLine().isEmpty()) {}
                    // Sends one chunk sized body.length() in hex, e.g. "parcial" gives 7, but
                    // never the closing zero-size chunk, so the client sees a truncated body. The
                    // size counts chars, which equals bytes only for ASCII bodies like those used
                    // here.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n").getBytes());
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so the endless accept loop never keeps the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The trailing slash lets callers append a path, as the "%sd-1.jar" URL does.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    @TempDir
    Path tmp;
    Path server;
    Path inst;
    String base;

    @BeforeEach
    void setUp() throws Exception {
        server = Files.createDirectories(tmp.resolve("server/pack"));
        // For an existing directory toUri ends in a slash, so the updater can resolve pack paths
        // against base.
        base = tmp.resolve("server").toUri().toString();
        inst = Files.createDirectories(tmp.resolve("inst/mods")).getParent();
    }

    String url(String name) {
        return server.resolve(name).toUri().toString();
    }

    Result update(Map<String, String> env, String... args) throws Exception {
        // The test JVM's class path lets the child load ModsUpdater and its dependencies.
        return run(tmp, env, List.of(JAVA, "-cp", System.getProperty("java.class.path"), ModsUpdater.class.getName()), args);
    }

    Result update(String... args) throws Exception {
        return update(Map.of("ACME_API_BASE", base, "INST_MC_DIR", inst.toString()), args);
    }

    @Test
    void stopsWithoutModpackIdInstanceOrModsFolderAndReportsAMissingDefinition() throws Exception {
        // No arguments, no INST_MC_DIR, and an instance without a mods folder (tmp) each exit 1.
        assertEquals(1, update().code());
        assertEquals(1, update(Map.of("ACME_API_BASE", base), "--modpackid=pack").code());
        assertEquals(1, update(Map.of("ACME_API_BASE", base, "INST_MC_DIR", tmp.toString()), "--modpackid=pack").code());
        // No latest.json exists yet; without --env the updater reads latest.json, so the
        // definition is reported missing.
        assertTrue(update("--modpackid=pack").out().contains("[ERROR] No se pudo descargar la definición del modpack"));
        write(server.resolve("latest.json"), "");
        assertTrue(update("--modpackid=pack").out().contains("[ERROR] No se pudo descargar la definición del modpack: la respuesta está vacía"));
    }

    @Test
    void readsTheEnvDefinitionAndDownloadsExtraFilesIntoNewFolders() throws Exception {
        write(server.resolve("extra.txt"), "extra");
        // --env=beta selects beta.json over latest.json, and the target's folders config/a/b do
        // not exist beforehand.
        write(server.resolve("beta.json"), """
                {"files": [{"url": "%s", "target": "config/a/b/extra.txt"}]}
                """.formatted(url("extra.txt")));
        assertEquals(0, update("--modpackid=pack", "--env=beta").code());
        assertEquals("extra", Files.readString(inst.resolve("config/a/b/extra.txt")));
    }

    @Test
    void updatesOnlyMissingModsAndGoesOnAfterAFailedDownload() throws Exception {
        Path mods = inst.resolve("mods");
        // a-1.jar already matches A's pattern under its target name, so A's missing URL is never
        // fetched and the file stays.
        write(mods.resolve("a-1.jar"), "a actual");
        write(mods.resolve("b-1.jar"), "b viejo");
        // This file survives although b-1.jar is replaced, so a pattern must match the whole file
        // name.
        write(mods.resolve("b-1.jar.off"), "otro");
        write(server.resolve("b-2.jar"), "b nuevo");
        // In the text block four backslashes become two, which JSON decodes to one, so the updater
        // gets c-.*\.jar.
        write(server.resolve("latest.json"), """
                {"mods": [
                  {"name": "Falla", "pattern": "c-.*\\\\.jar", "url": "%s", "target": "c-1.jar"},
                  {"name": "Cortado", "pattern": "d-.*\\\\.jar", "url": "%sd-1.jar", "target": "d-1.jar"},
                  {"name": "A", "pattern": "a-.*\\\\.jar", "url": "%s", "target": "a-1.jar"},
                  {"name": "B", "pattern": "b-.*\\\\.jar", "url": "%s", "target": "b-2.jar"}
                ], "config": []}
                """.formatted(url("no-existe.jar"), cuttingServer("parcial"), url("no-existe.jar"), url("b-2.jar")));
        Result result = update("--modpackid=pack");
        // Falla's missing file and Cortado's truncated download are logged as errors, leave no
        // file, and the run still exits 0.
        assertEquals(0, result.code());
        assertTrue(result.out().contains("[ERROR] Error descargando Falla"), result.out());
        assertFalse(Files.exists(mods.resolve("c-1.jar")));
        assertTrue(result.out().contains("[ERROR] Error descargando Cortado"), result.out());
        assertFalse(Files.exists(mods.resolve("d-1.jar")));
        assertEquals("a actual", Files.readString(mods.resolve("a-1.jar")));
        // B's target b-2.jar differs from the matching b-1.jar, so the new jar is downloaded and
        // the old one deleted.
        assertFalse(Files.exists(mods.resolve("b-1.jar")));
        assertEquals("b nuevo", Files.readString(mods.resolve("b-2.jar")));
        assertEquals("otro", Files.readString(mods.resolve("b-1.jar.off")));
    }

    @Test
    void editsJsonOptionsAndPlainTextConfigFiles() throws Exception {
        write(inst.resolve("config/settings.json"), "{\"fov\": 70, \"enabled\": false, \"scale\": 1.0, \"name\": \"x\"}");
        write(inst.resolve("config/same.json"), "{\"fov\":70}");
        write(inst.resolve("options.txt"), "fov:70\nlang:en_us\n");
        write(inst.resolve("config/mod.cfg"), "# comentario\nname = \"viejo\";\nlevel: 3\n");
        write(server.resolve("latest.json"), """
                {"mods": [], "config": [
                  {"file": "config/settings.json", "replacements": {"fov": "90", "enabled": "true", "scale": "0.5", "name": "y"}},
                  {"file": "config/same.json", "replacements": {"fov": "70"}},
                  {"file": "options.txt", "replacements": {"fov": "90", "gamma": "1.0"}},
                  {"file": "config/mod.cfg", "replacements": {"name": "nuevo", "level": "5"}},
                  {"file": "config/no-existe.txt", "replacements": {"a": "b"}}
                ]}
                """);
        Result result = update("--modpackid=pack");
        assertEquals(0, result.code());
        // Replacement strings are written typed (number, boolean, decimal, string) and the file is
        // pretty-printed with two-space indents.
        assertEquals("{\n  \"fov\": 90,\n  \"enabled\": true,\n  \"scale\": 0.5,\n  \"name\": \"y\"\n}",
                Files.readString(inst.resolve("config/settings.json")));
        // same.json keeps its compact form because its only replacement sets the value it already
        // has.
        assertEquals("{\"fov\":70}", Files.readString(inst.resolve("config/same.json")));
        // Existing key:value lines change in place; gamma, which was missing, is appended at the
        // end.
        assertEquals("fov:90\nlang:en_us\ngamma:1.0\n", Files.readString(inst.resolve("options.txt")));
        // The comment line and the quotes and semicolon around a value are kept, and both = and :
        // separators work.
        assertEquals("# comentario\nname = \"nuevo\";\nlevel: 5\n", Files.readString(inst.resolve("config/mod.cfg")));
        assertTrue(result.out().contains("[SKIP] Archivo no encontrado, se ignora: config/no-existe.txt"));
        assertFalse(Files.exists(inst.resolve("config/no-existe.txt")));
    }
}
