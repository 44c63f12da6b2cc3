package app.publication.extract;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;

import app.content.ModuleStorage;
import app.content.Publication;
import app.publication.ExtractionFlags;
import app.reader.util.ReaderUtils;
import app.storage.ModuleRepository;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * A Fragment that manages extraction of ZIP files downloaded through a DownloadManager.
 */
public class ExtractionFragment extends Fragment {

	/**
	 * ApplicationContext to use to get resources etc. We can't rely on any Activity not
	 * going away.
	 */
	public Context appContext = null;
	/**
	 * Every task started by startExtraction is added here so that onDestroy() can cancel it.
	 */
	public List<ExtractTask> tasks = Collections.synchronizedList(new ArrayList<ExtractTask>());

	/**
	 * Runs on the main thread to notify the main Activity of the result of extraction of a
	 * publication.
	 *
	 * @param fragment     the fragment whose Activity is notified
	 * @param errorTitle   the localized error title
	 * @param errorMessage details of the error
	 * @param filename     the name of the publication whose extraction was attempted
	 * @param partNumber   the part number concerned
	 */
	public static void notifyExtractionResult(final ExtractionFragment fragment, final String errorTitle, final String errorMessage, final String filename, final int partNumber) {
		// When getActivity() yields null, the result is not delivered.
		Activity activity = fragment.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new ExtractionResultRunnable(fragment, errorMessage, filename, partNumber, errorTitle));
		}
	}


	/**
	 * Initializes the Fragment by recording the ApplicationContext in a field.
	 *
	 * @param savedInstanceState from Android code for the super class
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appContext = BearApplication.appContext;
		this.setRetainInstance(true);
	}

	/**
	 * Cancels all tasks this Fragment has started.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		for (ExtractTask et : this.tasks) {
			// doInBackground checks isCancelled only on entry, so an extraction already past that
			// check may still run to completion.
			et.cancel(true);
		}
	}

	public static void closeQuietly(ParcelFileDescriptor sd) {
		try {
			sd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs an ExtractTask to extract the downloaded ZIP file that corresponds to the downloadId.
	 *
	 * @param downloadId the DownloadManager ID of the download that we need to extract
	 */
	public void startExtraction(long downloadId) {
		ExtractTask et = new ExtractTask();
		this.tasks.add(et);
		et.execute(downloadId);
	}

	/**
	 * Extracts a ZIP file into a ".new" directory and swaps it in for dirToExtractTo. Any existing
	 * directory is first renamed to ".old", which is only deleted once the new directory is in place.
	 *
	 * @param sd     the file descriptor to load the ZIP from
	 * @param dirToExtractTo the directory to extract the ZIP content to
	 */
	public final void unzipToFile(FileDescriptor sd, File dirToExtractTo) throws ZipExtractException, RenameBackException, FileSwapException {
		// E.g. for dirToExtractTo "/c/P1": the ZIP is unzipped into "/c/P1.new", any existing
		// "/c/P1" is renamed to "/c/P1.old", ".new" is renamed to "/c/P1", and then ".old" is
		// deleted.
		try {
			final String targetPath = dirToExtractTo.getPath();
			final String newDirPath = targetPath + ".new";
			final String oldDirPath = targetPath + ".old";
			final File newDir = new File(newDirPath);
			final File old = new File(oldDirPath);

			boolean oldExists = false;
			// Leftover .old and .new directories from an interrupted earlier run are removed
			// first, so the renames below have free targets.
			if (old.exists() && !ReaderUtils.deleteRecursively(old)) {
				throw new FileSwapException("removing existing .old failed");
			}
			if (newDir.exists() && !ReaderUtils.deleteRecursively(newDir)) {
				throw new FileSwapException("removing existing .new failed");
			}
			try {
				// Unzipping into .new leaves the live directory untouched if the ZIP is bad.
				ReaderUtils.unzipTo(sd, newDir);
			} catch (IOException e) {
				throw new ZipExtractException("extracting zip file failed", e);
			}

			// The current content is moved aside rather than deleted, so it can be restored if the
			// final rename fails.
			if (dirToExtractTo.exists()) {
				oldExists = true;
				if (!dirToExtractTo.renameTo(old)) {
					throw new FileSwapException("rename to .old failed");
				}
			}

			if (newDir.renameTo(new File(targetPath))) {
				// done; remove the previous copy
				ReaderUtils.deleteRecursively(old);
				return;
			} else {
				// FileSwapException means the live directory is as it was before.
				// RenameBackException means nothing is at dirToExtractTo, and the content is left
				// in .old and .new.
				if (oldExists && !old.renameTo(dirToExtractTo)) {
					throw new RenameBackException("rename of .new failed; rename back of .old failed");
				} else {
					throw new FileSwapException("rename of .new failed");
				}
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Thrown when the ZIP content itself could not be extracted.
	 */
	private class ZipExtractException extends IOException {
		public ZipExtractException(String message, IOException cause) {
			super(message, cause);
		}
	}

	/**
	 * Thrown when the new directory could not be swapped in and the old one could not be restored.
	 */
	private class RenameBackException extends IOException {
		public RenameBackException(String message) {
			super(message);
		}
	}

	/**
	 * Thrown when removing or renaming directories around the extraction failed.
	 */
	private class FileSwapException extends IOException {
		public FileSwapException(String message) {
			super(message);
		}
	}

	/**
	 * An AsyncTask that runs in a background thread to extract a downloaded ZIP archive.
	 */
	class ExtractTask extends AsyncTask<Long, Void, Object> {
		/**
		 * Moves the publication record back after a failed download or extraction: waiting or
		 * downloading records are reset (or removed for content type 17), extracting ones go
		 * back to a finished or next-part state depending on the parts already extracted.
		 *
		 * @param pub the publication record to update
		 */
		public final void updateDownloadStatus(ModuleRepository.Publication pub) {
			// Status 1 or 2 becomes 0, or the record is removed when its status is 17. Status 6
			// or 7 becomes 5 if parts remain, otherwise 3. Any other status is untouched. E.g.
			// extractedParts 1 of partCount 3 gives 5.
			int pubDownloadStatus = pub.downloadState;
			int newDownloadStatus;
			if (pubDownloadStatus != 1 && pubDownloadStatus != 2) {
				if (pubDownloadStatus != 6 && pubDownloadStatus != 7) {
					return;
				}
				newDownloadStatus = pub.extractedParts < pub.partCount ? 5 : 3;
			} else {
				if (pub.status == 17) {
					ModuleRepository.delete(pub.code);
					return;
				}
				newDownloadStatus = 0;
			}
			pub.downloadState = newDownloadStatus;
			ModuleRepository.update(pub);
		}

		/**
		 * Extracts a downloaded ZIP file to a directory named after the publication ID, within
		 * the module content directory, and updates the publication record.
		 *
		 * @param downloadIds the DownloadManager download ID for the ZIP file being extracted. It is expected to have a description
		 *                   of "{publication ID}_{part number}".
		 * @return always null
		 */
		@Override
		public Object doInBackground(Long... downloadIds) {
			if (this.isCancelled()) {
				return null;
			}

			DownloadManager dm = (DownloadManager) BearApplication.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
			// Only the first id is read. startExtraction always passes exactly one.
			final long downloadId = downloadIds[0];

			String downloadQuery =
				new StringBuilder("SELECT * FROM publications WHERE ")
				.append(ModuleRepository.PublicationColumn.DOWNLOAD_ID)
				.append(" = ").append(downloadId).toString();
			ModuleRepository.Publication pub =
				ModuleRepository.readPublication(ModuleRepository.getDatabase().rawQuery(downloadQuery, null));
			// A missing or non-matching record leaves everything unchanged.
			if (pub != null && pub.downloadId == downloadId) {
				int pubDownloadStatus = pub.downloadState;
				// Only these statuses are extracted. After success the status becomes 3 or 5, so a
				// later task for the same download does nothing.
				if (pubDownloadStatus == 1 ||
					pubDownloadStatus == 2 ||
					pubDownloadStatus == 6 ||
					pubDownloadStatus == 7) {
					DownloadManager.Query downloadConfirmationQuery = new DownloadManager.Query();
					downloadConfirmationQuery.setFilterById(downloadId);

					// try-with-resources closes the cursor on every return below.
					try (Cursor cursor = dm.query(downloadConfirmationQuery)) {
						if (cursor == null || !cursor.moveToFirst()) {
							return null;
						}
						int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int downloadStatus = cursor.getInt(statusColumnIndex);
						// partCount is passed as the part number for a failed download.
						if (downloadStatus == DownloadManager.STATUS_FAILED) {
							updateDownloadStatus(pub);
							int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
							notifyExtractionResult(ExtractionFragment.this, appContext.getString(uk.nimbl.educatorsolutions.R.string.error_downloading), ReaderUtils.describeHttpError(cursor.getInt(reasonColumnIndex)), pub.code, pub.partCount);
							return null;
						}
						// Any status other than failed or successful leaves the record unchanged.
						if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
							return null;
						}

						// whether this task moved the record into a downloading/extracting state
						boolean statusChanged;
						// 1 becomes 2 and 6 becomes 7. statusChanged records whether this task
						// made that move, which decides whether swap failures are reported.
						if (pub.downloadState == 1) {
							pub.downloadState = 2;
							ModuleRepository.update(pub);
							statusChanged = true;
						} else if (pub.downloadState == 6) {
							pub.downloadState = 7;
							ModuleRepository.update(pub);
							statusChanged = true;
						} else {
							statusChanged = false;
						}

						// get the publication ID and part number for the ZIP from the description
						String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						final String description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
						// E.g. "P_1_2" gives filename "P_1" and part 2. A description without '_'
						// makes substring throw.
						final int lastUnderscore = description.lastIndexOf("_");
						final String filename = description.substring(0, lastUnderscore);
						final int partNumber = Integer.parseInt(description.substring(lastUnderscore + 1));

						ParcelFileDescriptor sd;
						try {
							sd = dm.openDownloadedFile(downloadId);
						} catch (FileNotFoundException e) {
							updateDownloadStatus(pub);
							String errorTitle = appContext.getString(uk.nimbl.educatorsolutions.R.string.error_zip_file_missing);
							notifyExtractionResult(ExtractionFragment.this, errorTitle, localUri, filename, partNumber);
							return null;
						}
						// make a subdirectory with the publication name to extract to
						File moduleContentDir = ModuleStorage.getModulesDirectory(appContext);
						File newDir = new File(moduleContentDir, filename);
						try {
							unzipToFile(sd.getFileDescriptor(), newDir);
						} catch (ZipExtractException e) {
							// deleting unextractable ZIP file and showing error message to user
							closeQuietly(sd);
							// The unextractable ZIP is removed from DownloadManager, and the
							// record is moved back.
							dm.remove(downloadId);
							updateDownloadStatus(pub);
							String errorTitle = appContext.getString(uk.nimbl.educatorsolutions.R.string.error_unzipping);
							notifyExtractionResult(ExtractionFragment.this, errorTitle, e.getMessage(), filename, partNumber);
							return null;
						} catch (FileSwapException e) {
							closeQuietly(sd);
							// The live directory is unchanged, so a status-7 record returns to 5
							// or 3 according to the parts already extracted. Status 2 is left as
							// is.
							if (pub.downloadState == 7) {
								dm.remove(downloadId);
								if (pub.extractedParts < pub.partCount) {
									pub.downloadState = 5;
								} else {
									pub.downloadState = 3;
								}
								ModuleRepository.update(pub);
							}
							if (statusChanged) {
								String errorTitle = appContext.getString(uk.nimbl.educatorsolutions.R.string.error_unpacking);
								notifyExtractionResult(ExtractionFragment.this, errorTitle, e.getMessage(), filename, partNumber);
							}
							return null;
						} catch (RenameBackException e) {
							closeQuietly(sd);
							// No content remains at the target, so the record is reset to 2 with
							// no extracted parts. The ZIP is kept in DownloadManager.
							if (pub.downloadState == 7) {
								pub.downloadState = 2;
								pub.extractedParts = 0;
								ModuleRepository.update(pub);
							}
							if (statusChanged) {
								String errorTitle = appContext.getString(uk.nimbl.educatorsolutions.R.string.error_unpacking);
								notifyExtractionResult(ExtractionFragment.this, errorTitle, e.getMessage(), filename, partNumber);
							}
							return null;
						}

						// successfully extracted, removing ZIP
						closeQuietly(sd);
						dm.remove(downloadId);

						// Drops the cached copy so the load below reads the newly extracted files.
						Publication.cache.remove(pub.code);
						ExtractionFlags.downloadsChanged = true;

						Publication newPublication = Publication.load(new ModuleStorage(appContext, pub.code));
						// The record is re-read, and changes made to pub are not written back from
						// here on.
						ModuleRepository.Publication publication = ModuleRepository.find(pub.code);
						if (publication == null) {
							return null;
						}
						// E.g. part 2 of 3 sets status 5 with extractedParts 2, and part 3 sets
						// status 3. Using >= also treats a part number above partCount as the last
						// part.
						boolean isLastPart = partNumber >= publication.partCount;
						if (isLastPart) {
							publication.downloadState = 3;
						} else {
							// there will be further parts to download
							publication.downloadState = 5;
						}
						publication.extractedParts = partNumber;
						// Byte counters are reset and a sync is started only when the loaded
						// publication's status is not "error".
						if (!"error".equals(newPublication.status)) {
							publication.downloadedBytes = 0;
							publication.progress = 0;
							publication.totalBytes = 0;
							ModuleRepository.update(publication);
							ReaderUtils.startPublicationSync(newPublication, true);
						} else {
							ModuleRepository.update(publication);
						}
					}
				}
			}
			return null;
		}
	}
}
