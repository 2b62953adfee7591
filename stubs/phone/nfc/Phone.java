package nfc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvilix.etalons.EtalonsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the phone: Robolectric hosts the app as Android would, the NFC radio is on and a
 * card image of stubs/cards may be held to it, its tag listing the techs that -Dtechs names (tech
 * numbers, as 9 for MifareUltralight alone). The README starts it with
 * mvn -q test -Dtest=Phone [-Dcard=stubs/cards/...] [-Dtechs=...]; it prints the toasts and the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final AtomicInteger running = new AtomicInteger();

    @Test
    public void start() throws Exception {
        ActivityController<EtalonsActivity> phone = start(true, null);
        String image = System.getProperty("card", "");
        String techs = System.getProperty("techs", "");
        if (!image.isEmpty()) {
            tap(phone, new Card(image).tag(techs.isEmpty() ? new int[0]
                    : Arrays.stream(techs.split(",")).mapToInt(Integer::parseInt).toArray()));
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("screen:\n" + screen(phone.get()));
    }

    /** Sets the radio on or off and starts the app from the launcher, or from a tag when one is given. */
    public static ActivityController<EtalonsActivity> start(boolean radioOn, Tag launchingTag) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        radio(radioOn);
        countBackgroundWork();
        Intent intent = launchingTag == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : tagIntent(launchingTag);
        ActivityController<EtalonsActivity> phone =
                Robolectric.buildActivity(EtalonsActivity.class, intent.setClass(app, EtalonsActivity.class)).setup();
        settle();
        return phone;
    }

    public static void radio(boolean on) {
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
    }

    /** Holds a card to the phone while the app is in front: the tag comes by foreground dispatch. */
    public static void tap(ActivityController<EtalonsActivity> phone, Tag tag) throws InterruptedException {
        // The tag arrives even with the radio off, where Android would deliver none.
        phone.newIntent(tagIntent(tag));
        settle();
    }

    private static Intent tagIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Runs the app's background tasks on Android's own pool, counting those not yet finished. */
    private static void countBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            // Tasks here run side by side on the pool, whereas Android's execute() runs them one
            // at a time.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Lets background work and the main looper finish. */
    private static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            Thread.sleep(running.get() > 0 ? 10 : 0);
            main.idle();
        } while (running.get() > 0 || !main.isIdle());
    }

    /** The text of every view on the screen, a line each. */
    public static String screen(EtalonsActivity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            if (view.isShown() && ((TextView) view).length() > 0) {
                text.append(((TextView) view).getText()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
