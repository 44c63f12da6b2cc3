package app.reader.shared.core.ui.blob;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

import app.content.BaseActivity;
import app.content.ModuleStorage;
import app.content.PageInfo;
import app.content.Publication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import uk.nimbl.educatorsolutions.R;

/**
 * The base of the blob screens (karaoke and video) that a page's link opens: the link target
 * named by the intent's "bear_target_id" in the publication of "fs_publication_code", the
 * screen's layout for its kind, the close button, the page indicator and the reader of the
 * publication's files.
 */
public class BaseReaderActivity extends BaseActivity implements View.OnClickListener {
    public PageInfo.BearTarget blob;
    public LinearLayout pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            blob = getPublication().findBearTarget(getIntent().getStringExtra("bear_target_id"));
        } catch (Publication.PageNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        setContentView(blob.karaoke != null ? R.layout.blob_karaoke_activity
                : R.layout.blob_video_activity);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);
    }

    /** Whether this screen shows a blob; the blob screens say so. */
    public boolean isBlobActivity() {
        return false;
    }

    /** The colour of the current page's mark in the page indicator. */
    public int getPositionColorResource() {
        return R.color.material_primary;
    }

    public ContentReader getContentReader() {
        return new ContentReader(getStorage());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.blob_btn_close) {
            // Back to the page that opened the blob (request code 1)
            finish();
        }
    }

    /** Puts one mark per page in the page indicator. */
    public void setupPageIndicator(int count) {
        pageIndicator = (LinearLayout)findViewById(R.id.blob_page_indicator);
        pageIndicator.removeAllViews();
        int size = (int)(10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View mark = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            pageIndicator.addView(mark, params);
        }
    }

    /** Marks the page at {@code position} in the position colour and the others as inactive. */
    public void updatePageIndicator(int position) {
        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
            pageIndicator.getChildAt(i).setBackgroundColor(ContextCompat.getColor(this,
                    i == position ? getPositionColorResource() : R.color.material_inactive_icon));
        }
    }

    /** On the last page the close button takes the position colour: the blob is done. */
    public void onLastPage() {
        findViewById(R.id.blob_btn_close).setBackgroundResource(getPositionColorResource());
    }

    /** Opens the publication's files by their path from the module's root. */
    public static class ContentReader {
        public final ModuleStorage storage;

        public ContentReader(ModuleStorage storage) {
            this.storage = storage;
        }

        public InputStream openStream(String path) throws IOException {
            return storage.open(path);
        }

        public AssetFileDescriptor openFileDescriptor(String path) throws IOException {
            File file = storage.getFile(path);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }
    }
}
