package app.reader.shared.core.ui.blob.karaoke;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.content.PageInfo;
import app.publication.media.subtitle.SubtitleEvent;
import app.reader.shared.core.ui.blob.BaseReaderActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uk.nimbl.educatorsolutions.R;

/**
 * One karaoke page: fills itself from subtitle events in the blob's style until the screen is
 * full (the page is kept as one {@link SubtitleEvent}), shows it with its image and its links
 * (a link returns to the reader at its page, result code 5), and highlights the karaoke
 * syllables sung up to the media position.
 */
public class KaraokePageView extends TextView {
    public PageInfo.BearTarget blob;
    public SubtitleEvent page = new SubtitleEvent();
    public SpannableString pageText;

    public KaraokePageView(Context context, String style) {
        super(context);
        setTextAppearance(context, getResources().getIdentifier("karaoke_" + style, "style",
                context.getPackageName()));
        int padding = (int)(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setBlob(PageInfo.BearTarget blob) {
        this.blob = blob;
    }

    /**
     * Adds events to this page while its text fits the screen, and returns those left over. A
     * "start_read_it_yourself" comment begins a new page, which is locked.
     */
    public List<SubtitleEvent> fillPage(List<SubtitleEvent> subs) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        for (SubtitleEvent event : subs) {
            if (event.startReadItYourself) {
                if (used > 0) {
                    break;
                }
                page.locked = true;
            }
            int start = text.length();
            if (event.lineBreak) {
                text.append('\n');
            } else if (event.text != null) {
                // Lines of one paragraph are joined with a space
                if (start > 0 && !Character.isWhitespace(text.charAt(start - 1))
                        && !event.text.startsWith("\n")) {
                    text.append(' ');
                    start++;
                }
                text.append(event.text);
                if (used > 0 && !fits(text)) {
                    text.setLength(start);
                    break;
                }
            }
            if (event.imagePath != null) {
                page.imagePath = event.imagePath;
                page.imageAlign = event.imageAlign;
            }
            for (SubtitleEvent.KaraokeSpan span : event.karaokeSpans) {
                page.karaokeSpans.add(new SubtitleEvent.KaraokeSpan(span.timeMs, start + span.offset));
            }
            for (SubtitleEvent.LinkSpan span : event.linkSpans) {
                page.linkSpans.add(new SubtitleEvent.LinkSpan(start + span.start, span.length, span.link));
            }
            if (used == 0) {
                page.startMs = event.startMs;
            }
            page.endMs = Math.max(page.endMs, event.endMs);
            used++;
        }
        // A paragraph break at the page's end shows nothing
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.setLength(text.length() - 1);
        }
        page.text = text.toString();
        setPage(page);
        return new ArrayList<SubtitleEvent>(subs.subList(used, subs.size()));
    }

    /** Whether the text fits a page: the screen's width, two thirds of its height. */
    public boolean fits(CharSequence text) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels - getPaddingLeft() - getPaddingRight();
        StaticLayout layout = new StaticLayout(text, getPaint(), width,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        return layout.getHeight() <= metrics.heightPixels * 2 / 3;
    }

    public SubtitleEvent getPage() {
        return page;
    }

    /** Shows a page: its text with its links, and its image above (or below) the text. */
    public void setPage(SubtitleEvent page) {
        this.page = page;
        pageText = new SpannableString(page.text);
        for (final SubtitleEvent.LinkSpan link : page.linkSpans) {
            pageText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Activity activity = (Activity)getContext();
                    activity.setResult(5, new Intent().putExtra("blob_page_link_id", link.link));
                    activity.finish();
                }
            }, link.start, link.start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(pageText);
        if (page.imagePath != null) {
            Drawable image = null;
            try {
                InputStream stream = ((BaseReaderActivity)getContext()).getContentReader()
                        .openStream(blob.getPath(page.imagePath));
                try {
                    image = Drawable.createFromStream(stream, page.imagePath);
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                // The page shows without its image
            }
            if (page.imageAlign == 3) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            }
        }
    }

    /**
     * Highlights the syllables sung by {@code positionMs}: each karaoke span's text, up to the
     * next span, once the running time of its "\k" tag has passed.
     */
    public void setMediaPosition(long positionMs, boolean highlight) {
        int end = 0;
        if (highlight) {
            end = pageText.length();
            for (SubtitleEvent.KaraokeSpan span : page.karaokeSpans) {
                if (span.timeMs > positionMs) {
                    end = Math.min(span.offset, pageText.length());
                    break;
                }
            }
        }
        SpannableString text = new SpannableString(pageText);
        if (end > 0) {
            text.setSpan(new BackgroundColorSpan(ContextCompat.getColor(getContext(),
                    R.color.karaoke_position)), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
