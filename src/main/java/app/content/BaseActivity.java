package app.content;

import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import app.book.AppGraph;
import app.reader.util.MobapiClient;
import edu.reader.app.core.base.ReaderPreferences;

/**
 * The reader's base: the publication that the intent's "fs_publication_code" names, loaded once
 * from its module, with its files, its page URLs, its "pub.&lt;code&gt;" preferences and the
 * server client.
 */
public class BaseActivity extends AppCompatActivity implements AppGraph {

    public Publication publication;
    public ModuleStorage storage;

    public String getPublicationCode() {
        return getIntent().getStringExtra("fs_publication_code");
    }

    @Override
    public ModuleStorage getStorage() {
        if (storage == null) {
            storage = new ModuleStorage(this, getPublicationCode());
        }
        return storage;
    }

    public Publication getPublication() {
        if (publication == null) {
            publication = Publication.load(getStorage());
        }
        return publication;
    }

    public Urls getUrls() {
        return new Urls(Uri.fromFile(getStorage().getDirectory()).toString() + "/");
    }

    public ReaderPreferences getReaderPreferences() {
        return new ReaderPreferences(this, getPublicationCode());
    }

    public MobapiClient getMobapiClient() {
        return new MobapiClient();
    }

    /**
     * The URLs that pages load from the module's folder. The page script and the grade style
     * sheet have no file there: pages link "assets/polar.js" and "assets/grade.css" from the
     * module's root, and the web view client serves them.
     */
    public static class Urls {
        public final String base;
        public final String gradeCssUrl;
        public final String polarJsUrl;

        public Urls(String base) {
            this.base = base;
            gradeCssUrl = base + "assets/grade.css";
            polarJsUrl = base + "assets/polar.js";
        }

        public String pageUrl(String path) {
            return base + path;
        }
    }
}
