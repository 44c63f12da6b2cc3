package app.reader.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import app.storage.ModuleRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Asks the server ("get-download") for the next part of a publication, enqueues it with
 * {@link ReaderUtils#enqueueDownload} and records the download id, the part count and the next
 * download state on the publication's row (4 becomes 1 for the first part, 8 becomes 6 for a
 * later one), where {@code ExtractionFragment} finds it. When the download can't be had the row
 * goes back (4 to 0, 8 to 5).
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    public final String code;
    public final int version;
    public final String title;
    public final Uri destination;

    public DownloadTask(String code, int version, String title, Uri destination, DownloadListener listener) {
        this.code = code;
        this.version = version;
        this.title = title;
        this.destination = destination;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ModuleRepository.Publication row = ModuleRepository.find(code);
        if (row == null || (row.downloadState != 4 && row.downloadState != 8)) {
            return false;
        }
        boolean firstPart = row.downloadState == 4;
        int part = firstPart ? 1 : row.extractedParts + 1;
        String authToken = ReaderUtils.getAuthToken(BearApplication.instance);
        List<Pair<String, String>> items = new ArrayList<>();
        items.add(new Pair<>("token", authToken));
        items.add(new Pair<>("publication_code", code));
        items.add(new Pair<>("version", String.valueOf(version)));
        items.add(new Pair<>("part", String.valueOf(part)));
        try {
            MobapiClient.MobapiResponse response = MobapiClient.post("get-download", items);
            if (!response.status.startsWith("OK") || !"application/json".equals(response.contentType)) {
                throw new IOException("get-download: " + response.status);
            }
            JSONObject answer = new JSONObject(response.body);
            // The description carries the part number, which ExtractionFragment reads back.
            row.downloadId = ReaderUtils.enqueueDownload(code, part, title, answer.getString("url"), authToken, destination);
            row.partCount = answer.optInt("part_count", 1);
            row.downloadState = firstPart ? 1 : 6;
            ModuleRepository.update(row);
            return true;
        } catch (IOException | JSONException e) {
            row.downloadState = firstPart ? 0 : 5;
            ModuleRepository.update(row);
            return false;
        }
    }
}
