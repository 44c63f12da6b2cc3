package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.content.BaseActivity;
import app.dialog.ReaderWebViewClient;
import app.reader.util.ReaderUtils;

/**
 * The web view of one page: runs the page script, serves the grade style sheet and the page
 * script through {@link ReaderWebViewClient}, hands "bear:" commands to its {@link Host} and
 * sends page events ("became-visible", "closed-blob") to the page script.
 */
public class BearWebView extends WebView {

    /** The screen that follows a page's "bear:" links and commands. */
    public interface Host {
        void openBearLink(String bearId);
        void closeActivity();
        void hideSidebar();
        void showSidebar();
    }

    /** Receives the command of a "bear://command" link. */
    public interface CommandListener {
        void onCommand(String command);
    }

    /** Receives a link of any scheme that the client leaves to the web view. */
    public interface UrlListener {
        void onUrl(WebView view, Uri uri);
    }

    /** Such links load in the web view itself; nothing else is done with them. */
    public static UrlListener urlListener = new UrlListener() {
        @Override
        public void onUrl(WebView view, Uri uri) {
        }
    };

    public CommandListener commandListener;

    public BearWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        BaseActivity.Urls urls = ReaderUtils.unwrapContext(context, BaseActivity.class).getUrls();
        setWebViewClient(new ReaderWebViewClient(this, urls.gradeCssUrl, urls.polarJsUrl));
    }

    public static CommandListener getCommandListener(BearWebView webView) {
        return webView.commandListener;
    }

    public void setOnBearLinkFollowedListener(Host host) {
        commandListener = new HostCommandListener(host);
    }

    /** Hands the event to the page script's polarEvent (assets/js/polar.js). */
    public void sendEvent(String event) {
        evaluateJavascript("window.polarEvent && polarEvent('" + event + "')", null);
    }

    /**
     * "close", "hide-sidebar" and "show-sidebar" act on the screen; any other command is a page
     * id or a link target.
     */
    public static class HostCommandListener implements CommandListener {
        public final Host host;

        public HostCommandListener(Host host) {
            this.host = host;
        }

        @Override
        public void onCommand(String command) {
            switch (command) {
                case "close":
                    host.closeActivity();
                    break;
                case "hide-sidebar":
                    host.hideSidebar();
                    break;
                case "show-sidebar":
                    host.showSidebar();
                    break;
                default:
                    host.openBearLink(command);
            }
        }
    }
}
