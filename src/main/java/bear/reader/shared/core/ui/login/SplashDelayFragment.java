package bear.reader.shared.core.ui.login;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

/**
 * A retained fragment without a view that waits a short delay while the session screen shows,
 * then tells the sign-in activity attached at that time to continue.
 */
public class SplashDelayFragment extends Fragment {
    public enum State { STATE_NEW, STATE_WAITING, STATE_DONE }

    /**
     * Told when the delay is over.
     */
    public interface Callbacks {
        void onContinue();
    }

    /** How long the session screen shows, in milliseconds. */
    public static final long DELAY_MILLIS = 1500;

    public State state = State.STATE_NEW;

    public Callbacks callbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.callbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callbacks = null;
    }

    /**
     * Waits the delay in the background, then continues on the main thread.
     */
    public class DelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(DELAY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SplashDelayFragment.this.state = State.STATE_DONE;
            if (SplashDelayFragment.this.callbacks != null) {
                SplashDelayFragment.this.callbacks.onContinue();
            }
        }
    }
}
