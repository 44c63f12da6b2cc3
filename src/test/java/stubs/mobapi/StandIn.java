package stubs.mobapi;

import android.content.Context;

import app.base.ModuleInfo;
import app.content.ModuleStorage;
import app.content.Publication;
import app.content.SampleModules;
import app.reader.util.ReaderUtils;
import app.storage.ModuleRepository;
import app.storage.StoreFixture;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Test helper over the "mobapi" stand-in ({@link MobapiServer}): starts it on a free port of
 * 127.0.0.1 and points the app at it, signs the sample user in, installs a sample publication,
 * and waits for the app's tasks.
 */
public class StandIn {
    /** The good user of stubs/mobapi/data/users.json, who holds a publication in every state. */
    public static final String USER = "pupil";
    public static final String PASSWORD = "reading";

    /**
     * Starts the stand-in and sets the app's mobapi endpoint to it; stop it after the test. Drops
     * the database helper and loaded publications of an earlier test first.
     */
    public static MobapiServer start() throws Exception {
        StoreFixture.reset();
        MobapiServer server = MobapiServer.start(new File("stubs/mobapi"));
        ReaderUtils.setMobapiEndpoint(BearApplication.instance, server.endpoint());
        return server;
    }

    /** Signs {@link #USER} in on the stand-in and stores the token as the sign-in screen does. */
    public static String signIn(MobapiServer server) throws Exception {
        String token = server.signIn(USER, PASSWORD);
        BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE).edit()
                .putString("auth-token", token).putString("user-identifier", "pupil-1").commit();
        return token;
    }

    /**
     * Waits until the tasks queued on {@link ReaderUtils#getExecutor()} have run, then runs what
     * they posted to the main thread (their onPostExecute).
     */
    public static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ReaderUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Installs a sample module the plain way (copied into the modules directory, see
     * {@link SampleModules}), inserts its row (installed, entitled) and loads it afresh, which
     * moves its texts out of the preferences and gives the row text sync.
     */
    public static Publication install(String code) throws Exception {
        ModuleStorage storage = SampleModules.install(BearApplication.instance, code);
        ModuleInfo info = ModuleInfo.read(storage);
        ModuleRepository.insert(new ModuleRepository.Publication(-1L, code, info.title, info.subtitle, null,
                1, 1, -1L, 3, 0, 0, null, null, 10, null, 0, 0, 0, info.title, 0, false, 0, null));
        Publication.cache.remove(code);
        return Publication.load(storage);
    }
}
