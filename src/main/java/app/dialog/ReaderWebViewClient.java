/*
 * Serves a BearWebView. It answers two fixed URLs itself, a grade-specific stylesheet and a
 * bundled script, and routes link clicks by scheme. "bear" links go to the view's command
 * listener, and "bearfile" links open a stored file in another app. mailto, http(s) and their
 * "ctab-" forms go to an external app or Custom Tab, and returning true keeps the WebView from
 * loading them. Any other scheme is reported to urlListener and then loaded by the WebView itself.
 */
package app.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.module.MimeTypes;
import app.content.ModuleStorage;
import app.reader.util.ReaderUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.educatorsolutions.R;

public class ReaderWebViewClient extends WebViewClient {
    public final BearWebView webView;
    public final String gradeCssUrl;
    public final String polarJsUrl;

    public ReaderWebViewClient(BearWebView webView, String gradeCssUrl, String polarJsUrl) {
        super();
        this.webView = webView;
        this.gradeCssUrl = gradeCssUrl;
        this.polarJsUrl = polarJsUrl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The match is an exact string comparison, so the page must request gradeCssUrl character
        // for character, including any query string.
        if (url.equals(gradeCssUrl)) {
            ModuleStorage storage = ReaderUtils.getAppGraph(webView.getContext()).getStorage();
            int gradeOffset = ReaderUtils.getGradeOffset(storage.context);
            InputStream response;
            try {
                // The file name embeds the offset; for example, offset -1 reads
                // "assets/grade_offset-1.css" from module storage.
                response = storage.open("assets/grade_offset" + gradeOffset + ".css");
                response = new BufferedInputStream(response);
            } catch (IOException e) {
                // A missing file yields an empty stylesheet instead of a failed request.
                response = new ByteArrayInputStream(new byte[0]);
            }
            return new WebResourceResponse("text/css", "utf-8", response);
        }
        if (url.equals(polarJsUrl)) {
            InputStream response;
            try {
                // polar.js comes from the APK's own assets, not from module storage.
                response = webView.getContext().getAssets().open("js/polar.js");
            } catch (IOException e) {
                response = new ByteArrayInputStream(new byte[0]);
            }
            return new WebResourceResponse("application/javascript", "utf-8", response);
        }
        // Returning null lets the WebView fetch every other URL normally.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        switch (uri.getScheme()) {
            case "bear":
                String command = uri.getSchemeSpecificPart().substring(2);
                if (BearWebView.getCommandListener(webView) != null) {
                    BearWebView.getCommandListener(webView).onCommand(command);
                }
                return true;
            case "bearfile":
                Intent intent = new Intent(Intent.ACTION_VIEW);

                String filename = uri.getSchemeSpecificPart().substring(2);
                String fileProviderAuthority = webView.getContext().getString(R.string.file_provider_authority);
                ModuleStorage storage = ReaderUtils.getAppGraph(webView.getContext()).getStorage();

                // Map the file to a content:// URI under the most specific configured provider root
                File file = storage.getFile(filename);
                Uri contentUri = FileProvider.getUriForFile(webView.getContext(), fileProviderAuthority, file);

                int lastSlash, lastDot;
                lastSlash = filename.lastIndexOf("/");
                lastDot = filename.lastIndexOf(".");
                // A dot is required after the last slash, but not right after it and not at the
                // end. For example, "docs/a.pdf" (slash 4, dot 6, length 10) gives "pdf", while
                // "docs/.pdf" and "a." get data only, with no type.
                if (lastDot > lastSlash + 1 && lastDot < filename.length() - 1) {
                    String extension = filename.substring(lastDot + 1);
                    String contentType = MimeTypes.fromExtension(extension);
                    if (contentType != null) {
                        intent.setDataAndType(contentUri, contentType);
                    } else {
                        intent.setData(contentUri);
                    }
                } else {
                    intent.setData(contentUri);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app can view the file, a toast is shown instead of crashing.
                    Toast.makeText(webView.getContext(),
                            R.string.no_external_reader_message,
                            Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            case "mailto":
                try {
                    webView.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(webView.getContext(),
                            R.string.no_external_email_client_message,
                            Toast.LENGTH_LONG
                    ).show();
                }
                return true;
            case "ctab-http":
            case "ctab-https":
            case "http":
            case "https":
                boolean useChromeTab = false;
                if (uri.getScheme().equals("ctab-http")
                        || uri.getScheme().equals("ctab-https")) {
                    // Dropping the prefix turns a ctab-https URL back into an https one, and a
                    // ctab-http URL into an http one.
                    uri = Uri.parse(url.substring("ctab-".length()));
                    useChromeTab = true;
                }

                // A missing browser or tab provider is swallowed, so the link then does nothing.
                try {
                    if (useChromeTab) {
                        // The builder's intent carries the session extra (null), the toolbar
                        // colour and instant apps, which make a browser treat it as a Custom Tabs
                        // request.
                        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                .setToolbarColor(ContextCompat.getColor(webView.getContext(), R.color.custom_toolbar))
                                .setInstantAppsEnabled(true)
                                .build();
                        Context context = webView.getContext();
                        customTabsIntent.intent.setData(uri);
                        ContextCompat.startActivity(context, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
                    } else {
                        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                } catch (ActivityNotFoundException e) {
                }
                return true;
            default:
                BearWebView.urlListener.onUrl(view, uri);
                // Returning false lets the WebView load the URL itself after the listener has seen
                // it.
                return false;
        }
    }
}
