/*
 * Brings an instance directory, named by INST_MC_DIR, in line with a modpack definition fetched as
 * JSON from API_BASE/<modpackid>/<env or latest>.json. Three passes follow in order: mods are
 * replaced in the mods folder by deleting files that match each mod's regex and downloading its
 * target name; config edits set key values in JSON files, options.txt or generic key:value /
 * key=value text files; extra files are downloaded to their given paths. Each pass logs every item
 * and keeps going after an item fails, so one broken URL or file does not stop the rest.
 */
package net.mivavio.modsupdater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModsUpdater {

    // Si tu API está en otro dominio o ruta, indícala en la variable de entorno ACME_API_BASE (terminada en /)
    private static final String API_BASE = System.getenv().getOrDefault("ACME_API_BASE", "https://mcupdater.acme.example/");

    /**
     * Pretty printing also shapes the config JSON files written back, so an edited file comes out
     * reformatted.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public static void main(String[] args) {
        System.out.println("=== ACME ModsUpdater ===");

        // 1. Leer el --modpackid del argumento
        String modpackId = getModpackIdFromArgs(args);
        if (modpackId == null) {
            System.err.println("[ERROR] No se ha proporcionado --modpackid=...");
            System.exit(1);
        }

        // 2. Obtener el directorio de la instancia desde variable de entorno
        String instMcDir = System.getenv("INST_MC_DIR");
        if (instMcDir == null || instMcDir.isEmpty()) {
            System.err.println("[ERROR] No se ha definido la variable de entorno INST_MC_DIR.");
            System.exit(1);
        }

        // The mods folder must already exist; unlike the folders for extra files, it is never
        // created here.
        File modsDir = new File(instMcDir, "mods");
        if (!modsDir.exists()) {
            System.err.println("[ERROR] La carpeta de mods no existe: " + modsDir.getAbsolutePath());
            System.exit(1);
        }

        // 3. Obtener el entorno del argumento --env (opcional)
         String env = getEnvFromArgs(args); // by default it's null
         // No --env means latest.json; --env=beta reads beta.json from the same modpack folder.
         String jsonFilename = env != null ? env + ".json" : "latest.json";
         String jsonUrl = API_BASE + modpackId + "/" + jsonFilename;

        // Cargar el JSON remoto
        System.out.println("[DOWNLOAD] Cargando datos desde: " + jsonUrl);
        ModpackDefinition modpack;
        try (InputStream in = new URL(jsonUrl).openStream()) {
            modpack = gson.fromJson(new InputStreamReader(in), ModpackDefinition.class);
            // An empty body parses to null, which is turned into an IOException so it gets the
            // same message as a failed download.
            if (modpack == null) throw new IOException("la respuesta está vacía");
        } catch (IOException e) {
            System.err.println("[ERROR] No se pudo descargar la definición del modpack: " + e.getMessage());
            // Returns rather than exits, so nothing on disk is touched when the definition cannot
            // be loaded.
            return;
        }

        // Sections missing from the JSON arrive as null fields and are treated as empty lists.
        List<ModInfo> mods = Objects.requireNonNullElse(modpack.mods, List.of());
        List<ConfigEdit> configEdits = Objects.requireNonNullElse(modpack.config, List.of());

        // 5. Comprobar mods existentes
        System.out.println("--- Comprobando mods instalados ---");
        for (ModInfo mod : mods) {
            // The pattern must match the whole file name, since matches() is used below; e.g.
            // jei-.*\.jar with target jei-2.jar removes jei-1.jar but keeps jei-2.jar.
            Pattern pattern = Pattern.compile(mod.pattern);
            File targetFile = new File(modsDir, mod.target);

            // Si ya existe el target correcto, se salta
            if (targetFile.exists()) {
                System.out.println("[SKIP] Ya actualizado: " + mod.target);
                continue;
            }

            // Eliminar archivos que coincidan con el patrón pero no sean el target
            for (File f : Objects.requireNonNull(modsDir.listFiles())) {
                if (pattern.matcher(f.getName()).matches() && !f.getName().equals(mod.target)) {
                    System.out.println("[DELETE] Eliminando: " + f.getName());
                    f.delete();
                }
            }

            // Descargar el nuevo mod
            System.out.println("[DOWNLOAD] Descargando " + mod.name + " desde " + mod.url);
            try (InputStream in = new URL(mod.url).openStream()) {
                // Old matches are already deleted at this point, so a failed download leaves no
                // version of that mod installed.
                Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("[OK] Mod actualizado: " + mod.target);
            } catch (IOException e) {
                System.err.println("[ERROR] Error descargando " + mod.name + ": " + e.getMessage());
                targetFile.delete();  // sin el archivo a medias, la próxima ejecución lo vuelve a descargar
            }
        }

        // 6. Procesar la lista de ediciones (config)
        System.out.println("--- Comprobando configuración ---");

        for (ConfigEdit config : configEdits) {
            // config.file is relative to the instance directory, not to mods; a missing file is
            // never created.
            File configFile = new File(instMcDir, config.file);

            if (!configFile.exists()) {
                System.out.println("[SKIP] Archivo no encontrado, se ignora: " + config.file);
                continue;
            }

            // Si es JSON, lo procesamos como tal
            if (configFile.getName().toLowerCase().endsWith(".json")) {
                try (Reader reader = new FileReader(configFile)) {
                    // Only top-level keys of the root object are read and set; nested objects are
                    // not walked.
                    JsonObject json = gson.fromJson(reader, JsonObject.class);
                    boolean modified = false;

                    for (Map.Entry<String, String> entry : config.replacements.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        JsonElement current = json.get(key);
                        JsonPrimitive newVal;

                        // Each value arrives as a string and is typed by its text: true or FALSE
                        // become booleans, 12 or -3 an integer, 0.5 a double, anything else,
                        // including 1e3, a string.
                        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                            newVal = new JsonPrimitive(Boolean.parseBoolean(value));
                        } else if (value.matches("-?\\d+(\\.\\d+)?")) {
                            if (value.contains(".")) {
                                newVal = new JsonPrimitive(Double.parseDouble(value));
                            } else {
                                newVal = new JsonPrimitive(new BigInteger(value));
                            }
                        } else {
                            newVal = new JsonPrimitive(value);
                        }

                        // A key that is absent or holds a different value is set; the file is
                        // rewritten only if at least one key changed.
                        if (current == null || !current.equals(newVal)) {
                            json.add(key, newVal);
                            modified = true;
                            System.out.println("[OK] Editado '" + key + "' en " + config.file);
                        }
                    }

                    if (modified) {
                        try (Writer writer = new FileWriter(configFile)) {
                            gson.toJson(json, writer);
                        }
                    } else {
                        System.out.println("[SKIP] Sin cambios: " + config.file);
                    }

                } catch (IOException | JsonSyntaxException e) {
                    System.err.println("[ERROR] Error al modificar JSON " + config.file + ": " + e.getMessage());
                }
                continue;  // Saltar lo demás, ya procesado como JSON
            }

            // Caso especial: options.txt
            if (configFile.getName().equalsIgnoreCase("options.txt")) {
                try {
                    List<String> lines = Files.readAllLines(configFile.toPath());
                    // LinkedHashMap keeps the file's line order when written back, and new keys go
                    // at the end.
                    Map<String, String> map = new LinkedHashMap<>();
                    boolean modified = false;

                    for (String line : lines) {
                        // Split at the first ':' only, so a line key:a:b keeps a:b as the value.
                        String[] parts = line.split(":", 2);
                        if (parts.length == 2) {
                            map.put(parts[0], parts[1]);  // clave y valor separados por el primer ':'
                        }
                    }

                    for (Map.Entry<String, String> entry : config.replacements.entrySet()) {
                        String key = entry.getKey();
                        String newValue = entry.getValue();

                        // Unlike the generic text handler, keys missing from the file are added
                        // here.
                        if (!map.containsKey(key)) {
                            System.out.println("[ADD] Clave nueva añadida: '" + key + "' en " + config.file);
                            map.put(key, newValue);
                            modified = true;
                        } else if (!map.get(key).equals(newValue)) {
                            System.out.println("[OK] Editado '" + key + "' en " + config.file);
                            map.put(key, newValue);
                            modified = true;
                        } else {
                            System.out.println("[SKIP] No se necesita editar '" + key + "' en " + config.file);
                        }
                    }

                    if (modified) {
                        List<String> output = new ArrayList<>();
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            output.add(entry.getKey() + ":" + entry.getValue());
                        }
                        // Files.write replaces the whole file, encoding it as UTF-8, the same
                        // charset readAllLines used.
                        Files.write(configFile.toPath(), output);
                    } else {
                        System.out.println("[OK] Sin cambios: " + config.file);
                    }
                } catch (IOException e) {
                    System.err.println("[ERROR] Error procesando options.txt: " + e.getMessage());
                }
                continue;  // Saltar lo general, ya procesado
            }

            // Procesar como archivo de texto plano
            try {
                List<String> lines = Files.readAllLines(configFile.toPath());
                boolean modified = false;
                List<String> newLines = new ArrayList<>();

                for (String line : lines) {
                    boolean lineModified = false;

                    for (Map.Entry<String, String> entry : config.replacements.entrySet()) {
                        String key = entry.getKey();
                        String expectedValue = entry.getValue();

                        // Groups: 1 the optionally quoted key with its separator and spaces, 2 and
                        // 4 optional quotes around the value, 3 the value, 5 an optional ';'. E.g.
                        // with key maxPlayers and value 30, the line   maxPlayers = "20"; becomes
                        // maxPlayers = "30"; and trailing spaces are dropped.
                        String regex = "^(\\s*[\"']?" + Pattern.quote(key) + "[\"']?\\s*[:=]\\s*)(['\"]?)(.*?)(['\"]?)([;]?)\\s*$";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(line);

                        // With ^ and $ the pattern must cover the whole line; the first key that
                        // matches a line decides it, and the break keeps the other keys from being
                        // tried on it.
                        if (matcher.find()) {
                            // Quotes and a trailing ';' are stripped again before comparing, so 20
                            // and "20" count as equal.
                            String currentValue = matcher.group(3).replaceAll("^[\"']+", "").replaceAll("[\"']+$", "").replaceAll(";$", "").trim();

                            if (!currentValue.equals(expectedValue.trim())) {
                                String replacement = matcher.group(1) + matcher.group(2) + expectedValue + matcher.group(4) + matcher.group(5);
                                newLines.add(replacement);
                                modified = true;
                                lineModified = true;
                                System.out.println("[OK] Editado '" + key + "' en " + config.file);
                            } else {
                                System.out.println("[SKIP] No se necesita editar '" + key + "' en " + config.file);
                            }

                            break;
                        }
                    }

                    // Lines matching no key, or already holding the expected value, are copied
                    // unchanged; keys absent from the file are never added.
                    if (!lineModified) {
                        newLines.add(line);
                    }
                }

                if (modified) {
                    Files.write(configFile.toPath(), newLines);
                } else {
                    System.out.println("[SKIP] Sin cambios: " + config.file);
                }

            } catch (IOException e) {
                System.err.println("[ERROR] Error procesando " + config.file + ": " + e.getMessage());
            }
        }


        // 7. Descargar archivos adicionales
        System.out.println("--- Comprobando archivos ---");
        // files is checked for null here because, unlike mods and config, it is not defaulted to
        // an empty list.
        if (modpack.files != null) {
            for (RemoteFile file : modpack.files) {
                // Unlike mods, extra files are downloaded on every run and overwrite whatever is
                // there.
                File destination = new File(instMcDir, file.target);
                File parentDir = destination.getParentFile();

                // Parent folders are created as needed, so target may name a nested path such as
                // config/x/y.cfg.
                if (!parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        System.err.println("[ERROR] No se pudo crear la carpeta destino: " + parentDir.getAbsolutePath());
                        continue;
                    }
                }

                System.out.println("[DOWNLOAD] " + file.url + " → " + file.target);
                try (InputStream in = new URL(file.url).openStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[OK] Archivo descargado: " + file.target);
                } catch (IOException e) {
                    System.err.println("[ERROR] No se pudo descargar el archivo: " + file.url + " - " + e.getMessage());
                }
            }
        }

        System.out.println("=== ACME ModsUpdater Finalizado ===");
    }

    /**
     * Both flag readers use the same scan: the first argument with the prefix wins, and none gives
     * null.
     */
    private static String getModpackIdFromArgs(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--modpackid=")) {
                return arg.substring("--modpackid=".length());
            }
        }
        return null;
    }

    private static String getEnvFromArgs(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--env=")) {
                return arg.substring("--env=".length());
            }
        }
        return null;
    }

    // Estructura para parsear el JSON de definición de mods
    static class ModpackDefinition {
        List<ModInfo> mods;
        List<ConfigEdit> config;
        List<RemoteFile> files;
    }

    /**
     * file is relative to INST_MC_DIR; replacements maps each key to its wanted value, always as a
     * string.
     */
    static class ConfigEdit {
        String file;
        Map<String, String> replacements;
    }


    // Estructura para un mod dentro del JSON
    static class ModInfo {
        String name;
        /**
         * pattern is a Java regex for old file names, and target is the file name to install.
         */
        String pattern;
        String url;
        String target;
    }

    // Estructura para un archivo remoto que debe copiarse directamente
    static class RemoteFile {
        String url;
        String target;
    }
}
