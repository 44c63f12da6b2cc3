/*
 * Builds a chapter's contents as plain text rows in a vertical layout. Each setter stores one
 * piece of state and calls rebuild. Rebuild discards every row and recreates them all from
 * whatever chapter, highlight, notes, pagemarks, progress and performance are held at that moment;
 * any piece that is still null is left out. Section, note and pagemark rows carry their item as
 * the view tag, so the shared listeners know what was tapped. Only the chapter's id survives
 * saveState; the other fields are not saved.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.content.BaseActivity;
import app.content.PageInfo;
import app.content.Publication;
import app.storage.Note;
import app.storage.PagemarkRecord;
import edu.reader.app.core.model.NotesData;
import edu.reader.app.core.model.PagemarksData;
import edu.reader.app.core.ui.reader.ChunkListener;
import edu.reader.app.core.ui.reader.PageListener;
import edu.reader.app.core.ui.reader.PerformanceLoader;

import java.util.List;

import uk.nimbl.educatorsolutions.R;

/**
 * The contents of one chapter in the sidebar: a row per section (the current page's section
 * highlighted; a tap shows its first page), under it a row per note and pagemark on its pages (a
 * tap opens it), and the chapter's progress and performance.
 */
public class ChapterContentsView extends LinearLayout {
    public PageListener pageListener;
    public ChunkListener chunkListener;
    public PageInfo chapter;
    /**
     * Compared by identity in rebuild, so it must be the same Section object that the chapter
     * holds, not an equal copy.
     */
    public PageInfo.Section highlightedChunk;
    public NotesData notes;
    public PagemarksData pagemarks;
    /**
     * Holds the entries of every chapter; rebuild picks out the one whose chapter is this chapter.
     */
    public List<PerformanceLoader.Performance> performances;
    /**
     * One percentage per chapter of the whole publication, indexed like publication.chapters, not
     * only the shown chapter's value.
     */
    public List<Integer> progress;

    public ChapterContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListeners(PageListener pageListener, ChunkListener chunkListener) {
        this.pageListener = pageListener;
        this.chunkListener = chunkListener;
    }

    public void expandChapter(PageInfo chapter) {
        this.chapter = chapter;
        rebuild();
    }

    public void setHighlightedChunk(PageInfo.Section chunk) {
        highlightedChunk = chunk;
        rebuild();
    }

    public void setNotesData(NotesData data) {
        notes = data;
        rebuild();
    }

    public void setPagemarksData(PagemarksData data) {
        pagemarks = data;
        rebuild();
    }

    public void setPerformanceData(List<PerformanceLoader.Performance> data) {
        performances = data;
        rebuild();
    }

    public void setProgressData(List<Integer> data) {
        progress = data;
        rebuild();
    }

    public void saveState(Bundle outState) {
        if (chapter != null) {
            outState.putString("contents_chapter_id", chapter.id);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        String id = savedInstanceState.getString("contents_chapter_id");
        if (id != null) {
            try {
                // The context must be the BaseActivity that holds the publication; otherwise the
                // cast throws.
                expandChapter(((BaseActivity) getContext()).getPublication().findChapter(id));
            } catch (Publication.PageNotFoundException e) {
                // The chapter is gone from the module: the contents stay empty.
            }
        }
    }

    public void rebuild() {
        // Starting from an empty layout means rows never mix old and new data, but every setter
        // call recreates every row.
        removeAllViews();
        if (chapter == null) {
            return;
        }
        // The chapter's position in its publication selects its entry in the progress list.
        int index = chapter.publication.chapters.indexOf(chapter);
        if (progress != null) {
            // Progress and score rows get neither a tag nor a listener, so tapping them does
            // nothing.
            addRow(getContext().getString(R.string.reader_contents_progress_fmt, progress.get(index)), null, null);
        }
        if (performances != null) {
            for (PerformanceLoader.Performance performance : performances) {
                // Matching is by reference, so the entry must hold this very PageInfo object. A
                // chapter the server had no score for still gets a 0 of 0 row, because
                // PerformanceLoader makes an entry for every chapter.
                if (performance.chapter == chapter) {
                    addRow(getContext().getString(R.string.reader_contents_score_fmt,
                            performance.score, performance.maxScore), null, null);
                }
            }
        }
        for (PageInfo.Section section : chapter.sections) {
            TextView row = addRow(section.title, section, chunkListener);
            if (section == highlightedChunk) {
                row.setBackgroundResource(R.color.material_selected_item);
            }
            for (PageInfo.Page page : section.pages) {
                if (notes != null) {
                    // Notes and pagemarks are looked up page by page, so they sit under the
                    // section that holds their page, with each page's notes before its pagemarks.
                    for (Note note : notes.forPage(page)) {
                        addRow("    " + note.content, note, pageListener);
                    }
                }
                if (pagemarks != null) {
                    for (PagemarkRecord pagemark : pagemarks.forPage(page)) {
                        // The leading spaces indent the row under its section. The label joins the
                        // page title with the pagemark type's string resource.
                        addRow("    " + page.title + ": " + getContext().getString(pagemark.type.titleRes),
                                pagemark, pageListener);
                    }
                }
            }
        }
    }

    public TextView addRow(String text, Object item, OnClickListener listener) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTag(item);
        row.setOnClickListener(listener);
        addView(row);
        return row;
    }
}
