package bear.reader.shared.core.book;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.content.PageInfo;
import app.content.Publication;
import app.storage.StoredTexts;
import bear.reader.shared.core.js.JsTypes;
import bear.reader.shared.core.js.result.JsResult;

/**
 * The object that a page's script reaches as "polar": its calls go to the page's
 * {@link Callback}, and the texts a page keeps are stored per publication and key.
 */
public class PageJsBridge {

    /** What the pager does with a page script's calls. */
    public interface Callback {
        void onLoad();
        void onProgress(int percent);
        void onName(String name);
        void onValue(String name, JsTypes.Value newValue);
        void onScore(String name, double newScore);
        void onFlag(String name, boolean newFlag);
        JsResult lookup(String name);
        void onIndex(int newIndex);
        void onRange(int newIndex, int newCount);
        void onTag(String text);
        void onText(String text);
        String getText();
        void onRating(int rating, int stars);
        State getState();
        void onReset();
        void onClose();
        void onPause();
        void onMessage(String text);
        void onError(String message);
        void onWarn(String message);
        void onInfo(String message);
        void onDebug(String message);
        void onTrace(String message);
    }

    /** A page's script state kept across page loads; the pager keeps none. */
    public static class State {
    }

    public final Callback callback;
    public final Publication publication;

    public PageJsBridge(Callback callback, Context context, Publication publication, PageInfo.Page page, State state) {
        this.callback = callback;
        this.publication = publication;
    }

    @JavascriptInterface
    public void rate(int index, int rating) {
        callback.onRating(index, rating);
    }

    @JavascriptInterface
    public void message(String text) {
        callback.onMessage(text);
    }

    @JavascriptInterface
    public void setText(String key, String text) {
        StoredTexts.save(publication.code, key, text, true);
    }

    @JavascriptInterface
    public String getText(String key) {
        return StoredTexts.getValue(publication.code, key);
    }
}
