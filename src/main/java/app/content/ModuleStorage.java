package app.content;

import android.content.Context;

import app.reader.util.ReaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The files of one installed publication: the folder named after its code in the modules
 * directory, which holds the module (see {@link Publication} for the format).
 */
public class ModuleStorage {
    /** The name of the module's JSON file at the module's root. */
    public static final String MODULE_FILE = "module.json";

    public final Context context;
    public final String code;

    public ModuleStorage(Context context, String code) {
        this.context = context.getApplicationContext();
        this.code = code;
    }

    /**
     * The folder that holds every installed module: "modules" in the app's external files folder.
     */
    public static File getModulesDirectory(Context context) {
        return new File(context.getExternalFilesDir(null), "modules");
    }

    /** Whether the folder holds a module, that is a module file at its root. */
    public static boolean isCatalogued(Context context, File directory) {
        return new File(directory, MODULE_FILE).isFile();
    }

    /**
     * For a reset that keeps the publications: empties {@code externalDir} except the modules
     * directory, and marks the modules for the library's scan after the next list fetch.
     */
    public static void moveModules(Context context, File externalDir) {
        File modulesDir = getModulesDirectory(context);
        String[] names = externalDir.list();
        if (names != null) {
            for (String name : names) {
                File file = new File(externalDir, name);
                if (!file.equals(modulesDir)) {
                    ReaderUtils.deleteRecursively(file);
                }
            }
        }
        ReaderUtils.setNeedsSoftResetCleanup(context, true);
    }

    public File getDirectory() {
        return new File(getModulesDirectory(context), code);
    }

    /** A file of the module by its path from the module's root, e.g. "assets/grade_offset0.css". */
    public File getFile(String path) {
        return new File(getDirectory(), path);
    }

    public InputStream open(String path) throws IOException {
        return new FileInputStream(getFile(path));
    }
}
