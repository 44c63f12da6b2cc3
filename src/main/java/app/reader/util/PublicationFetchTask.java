package app.reader.util;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Fetches the signed-in user's publication list from the server ("list-publications") and hands
 * it to a {@link ServerListener}; a failed fetch hands on nothing.
 */
public class PublicationFetchTask extends AsyncTask<Void, Void, List<PublicationInfo>> {

    public final boolean billingAvailable;
    public final ServerListener listener;

    /**
     * @param billingAvailable whether this device can buy publications; without it the server
     *                         makes no offers
     */
    public PublicationFetchTask(boolean billingAvailable, ServerListener listener) {
        this.billingAvailable = billingAvailable;
        this.listener = listener;
    }

    /**
     * Asks the server for the user's publications.
     *
     * @throws IOException when the server can't be reached or answers with anything but the list
     */
    public static List<PublicationInfo> fetch(String authToken, boolean billingAvailable) throws IOException {
        List<Pair<String, String>> items = new ArrayList<>();
        items.add(new Pair<>("token", authToken));
        items.add(new Pair<>("billing", billingAvailable ? "1" : "0"));
        MobapiClient.MobapiResponse response = MobapiClient.post("list-publications", items);
        if (!"application/json".equals(response.contentType) || !response.status.startsWith("OK")) {
            throw new IOException("list-publications: " + response.status);
        }
        try {
            JSONArray publications = new JSONObject(response.body).getJSONArray("publications");
            List<PublicationInfo> result = new ArrayList<>();
            for (int i = 0; i < publications.length(); i++) {
                result.add(PublicationInfo.fromJson(publications.getJSONObject(i)));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException("list-publications: " + e.getMessage());
        }
    }

    @Override
    protected List<PublicationInfo> doInBackground(Void... params) {
        try {
            return fetch(ReaderUtils.getAuthToken(BearApplication.instance), billingAvailable);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<PublicationInfo> result) {
        // Without the list the library stays as it is.
        if (result != null) {
            listener.onPublicationsReceived(result);
        }
    }
}
