package app.reader.util;

/**
 * The library's handle on a {@link DownloadTask} that it started; the task reports through the
 * publication's row.
 */
public interface DownloadListener {
}
