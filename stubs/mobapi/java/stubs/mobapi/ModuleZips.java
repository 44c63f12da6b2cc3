/*
 * Stand-in for the app's "mobapi" server, which cannot be had here: a small working replacement
 * that tests and the start command run on 127.0.0.1 (see README.md, Stand-ins).
 */
package stubs.mobapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the "mobapi" server stand-in: builds the download ZIPs of the sample modules in
 * {@code stubs/mobapi/modules/<code>/} (the module format is in {@code app.content.Publication}'s
 * Javadoc). The part count is 1 plus the number of {@code partN.json} files; the ZIP of part k
 * holds every file of the folder except {@code partN.json} with N greater than k.
 */
public class ModuleZips {

    static File folder(MobapiServer server, String code) {
        return new File(server.root, "modules/" + code);
    }

    public static boolean exists(MobapiServer server, String code) {
        return code != null && new File(folder(server, code), "module.json").isFile();
    }

    /** The module's "info" object (code, title, subtitle, details, version). */
    public static JSONObject module(MobapiServer server, String code) throws IOException, JSONException {
        File file = new File(folder(server, code), "module.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("info");
    }

    public static int partCount(MobapiServer server, String code) {
        int count = 1;
        while (new File(folder(server, code), "part" + (count + 1) + ".json").isFile()) {
            count++;
        }
        return count;
    }

    /** The ZIP of one part, or null when the module or the part does not exist. */
    public static byte[] zip(MobapiServer server, String code, int part) throws IOException {
        if (!exists(server, code) || part < 1 || part > partCount(server, code)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        add(zip, folder(server, code), "", part);
        zip.close();
        return bytes.toByteArray();
    }

    static void add(ZipOutputStream zip, File dir, String prefix, int part) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                add(zip, file, name + "/", part);
            } else if (!(name.matches("part\\d+\\.json") && Integer.parseInt(name.replaceAll("\\D", "")) > part)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
