/*
 * Runs Market60519.runIntent with the app's context, or with a wrapper whose resources give
 * another sub-link, and reads the activity it started from the shadow application. The
 * manufacturer set through ShadowBuild chooses which store's link is built. The tests check the
 * ACTION_VIEW data string and NEW_TASK flag, the fall back to a web page when no store app
 * resolves the link, and what happens when the sub-link names no app: a toast on one store,
 * nothing at all on another.
 */
package com.ixvelin.aghanimachhor1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market60519Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's context, with its resources answering another store sub-link. */
    private Context withSublink(final String sublink) {
        final Resources base = app.getResources();
        // A Resources sharing the app's assets, metrics and configuration that changes only the
        // answer for Market60519_sublink.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market60519_sublink ? sublink : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still sees the replaced resources.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    private String openedLink() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Masking checks only NEW_TASK, the flag needed to start an activity from a context that
        // is not an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.getDataString();
    }

    @Test
    public void googlePlayOpensMarketLink() {
        new Market60519().runIntent(app);
        assertEquals("market://details?id=com.ixvelin.aghanimachhor1", openedLink());
    }

    @Test
    public void googlePlayFallsBackToWebPageWithoutStoreApp() {
        // With checkActivities on, starting an activity that nothing resolves fails, so only the
        // web intent registered next can open.
        shadowOf(app).checkActivities(true);
        final Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.ixvelin.aghanimachhor1"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        new Market60519().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.ixvelin.aghanimachhor1", openedLink());
    }

    @Test
    public void amazonDeviceOpensAmazonAppLink() {
        // The manufacturer string decides which store's link runIntent builds.
        ShadowBuild.setManufacturer("Amazon");
        new Market60519().runIntent(app);
        assertEquals("amzn://apps/com.ixvelin.aghanimachhor1", openedLink());
    }

    @Test
    public void amazonDeviceShowsMessageForLinkWithoutApp() {
        ShadowBuild.setManufacturer("Amazon");
        new Market60519().runIntent(withSublink("developer?id=Ixvelin"));
        // No activity starts; a toast with the market-link message is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensAppmarketLinkAndIgnoresLinkWithoutApp() {
        ShadowBuild.setManufacturer("HUAWEI");
        new Market60519().runIntent(app);
        assertEquals("appmarket://details?id=com.ixvelin.aghanimachhor1", openedLink());

        new Market60519().runIntent(withSublink("developer?id=Ixvelin"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // On this store the same sub-link opens nothing and shows no toast either.
        assertNull(ShadowToast.getLatestToast());
    }
}
