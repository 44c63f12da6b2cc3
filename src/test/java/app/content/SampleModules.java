package app.content;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: installs a sample publication of the stand-in server
 * ({@code stubs/mobapi/modules/<code>}) into the modules directory, as an extracted download
 * leaves it.
 */
public class SampleModules {
    public static final File ROOT = new File("stubs/mobapi/modules");

    /** Copies the whole sample (every part) and returns its storage. */
    public static ModuleStorage install(Context context, String code) throws IOException {
        ModuleStorage storage = new ModuleStorage(context, code);
        copy(new File(ROOT, code), storage.getDirectory());
        return storage;
    }

    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
