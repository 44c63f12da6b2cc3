package app.base;

import app.content.ModuleStorage;
import app.content.Publication;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "info" of an installed module (see {@link Publication} for the format): what the library
 * shows and compares without loading the whole publication.
 */
public class ModuleInfo {
    /** Infos read so far, by the storage's code. */
    public static final Map<String, ModuleInfo> cache = new ConcurrentHashMap<String, ModuleInfo>();

    /** The module's code, or "error" when its info could not be read. */
    public String code;
    public String title;
    public String subtitle;
    public String details;
    public int version;

    /** Returns the cached info of the storage's module, or reads it; an unreadable one is not cached. */
    public static ModuleInfo read(ModuleStorage storage) {
        ModuleInfo info = cache.get(storage.code);
        if (info != null) {
            return info;
        }
        info = new ModuleInfo();
        try {
            JSONObject json = Publication.readJson(storage.getFile(ModuleStorage.MODULE_FILE)).getJSONObject("info");
            info.code = json.getString("code");
            info.title = json.getString("title");
            info.subtitle = json.optString("subtitle", null);
            info.details = json.optString("details", null);
            info.version = json.getInt("version");
        } catch (IOException | JSONException e) {
            info.code = "error";
            return info;
        }
        cache.put(storage.code, info);
        return info;
    }
}
