package com.velvoro.camera.opposelfie.oppo.camera.oppocam.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import co.vellezo.offerwall.ui.OfferwallActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.SignUpActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.TermsActivity;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.auth.UserAccount;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.common.CameraSettings;
import com.velvoro.camera.opposelfie.oppo.camera.oppocam.home.HomeStoreFragment;

/**
 * Entry to the reward ("candy") side of the app: the offerwall, the account sign-up and terms
 * screens it needs, and the store banner on the home screen. The offerwall is only live while the
 * store is switched on (CameraSettings.isReady()); otherwise every entry does nothing.
 * Sign-up and terms answer with request 1004; RESULT_OK there means the account changed.
 */
public class OfferwallManager {
    /** Request code of the sign-up and terms screens. */
    public static final int REQUEST_ACCOUNT = 1004;

    private Context appContext;
    /**
     * False until init or onReset turns it on; openOfferwall calls init on demand, so it need not
     * be set first.
     */
    private boolean initialized = false;

    /** Keeps the application context for the later calls. */
    public void onReady(Context context) {
        if (context != null) {
            // Only the application context is kept, so no activity is held past its life.
            appContext = context.getApplicationContext();
        }
    }

    /** True while the offerwall is switched off, which is whenever the store is off. */
    public boolean isEdisonDisabled(Context context) {
        // The context is not used; the answer comes from CameraSettings.isReady() alone.
        return !CameraSettings.isReady();
    }

    /** Screens opened from other apps keep the offerwall closed when it is switched off. */
    public void checkDisabled(Activity activity) {
        // This only clears the flag. Turning it back on is left to init, onReset or openOfferwall.
        if (isEdisonDisabled(activity)) {
            initialized = false;
        }
    }

    public void init(Context context) {
        onReady(context);
        initialized = true;
    }

    /** Starts the session over, as on a new launch. */
    public void onReset(Context context) {
        onReady(context);
        // While the store is off, the session stays uninitialised.
        initialized = !isEdisonDisabled(context);
    }

    /**
     * Without an account the sign-up opens; after it (request 1004, RESULT_OK) the home screen
     * calls this again. The offerwall list itself belongs to the offerwall SDK, whose screen is
     * a stand-in here (no campaigns, nothing paid).
     */
    public void openOfferwall(Activity activity) {
        // With a null activity or the store off, nothing opens.
        if (activity == null || isEdisonDisabled(activity)) {
            return;
        }
        if (!initialized) {
            init(activity);
        }
        // Without an account only the sign-up opens. The offerwall waits for the next call after
        // the REQUEST_ACCOUNT result.
        if (!isSignedUp(activity)) {
            openSignUp(activity);
            return;
        }
        activity.startActivity(new Intent(activity, OfferwallActivity.class));
    }

    /** Drops what this manager holds for the closing screen; the account itself stays. */
    public void signOut(Activity activity) {
        // The activity is not used, and the stored account is left untouched.
        initialized = false;
        appContext = null;
    }

    /**
     * Shows the store banner where the home screen would show its curation banner; a tap on it
     * closes it again.
     */
    public void showStoreFragment(Fragment fragment, Activity activity) {
        // getChildFragmentManager throws IllegalStateException on a fragment that is not attached,
        // hence the isAdded check.
        if (fragment == null || activity == null || !fragment.isAdded()) {
            return;
        }
        // The same tag is used by replace and by the lookup in the tap callback. replace keeps at
        // most one banner in frame_title.
        final String tag = HomeStoreFragment.class.getSimpleName();
        HomeStoreFragment storeFragment = HomeStoreFragment.Companion.newInstance(() -> {
            Fragment shown = fragment.getChildFragmentManager().findFragmentByTag(tag);
            // The host removes it: the fragment has no exit animation, so its own remove(), which
            // removes at the end of that animation, never would.
            if (shown instanceof HomeStoreFragment) {
                fragment.getChildFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            }
        });
        fragment.getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_title, storeFragment, tag)
                .commitAllowingStateLoss();
    }

    public void openTerms(Activity activity) {
        // This uses the same request code as sign-up, so one result handler serves both screens.
        activity.startActivityForResult(new Intent(activity, TermsActivity.class), REQUEST_ACCOUNT);
    }

    public void openSignUp(Activity activity) {
        // The sign-up screens pass this requestCode on to the form and the terms, so the result
        // comes back along the same chain.
        activity.startActivityForResult(new Intent(activity, SignUpActivity.class)
                .putExtra("requestCode", REQUEST_ACCOUNT), REQUEST_ACCOUNT);
    }

    /** The signed-in store account (read from the preferences on first use), or null. */
    public UserAccount getLocalUser(Context context) {
        // Without a context only UserAccount.current() is asked; with one, UserAccount.load is
        // used.
        return context == null ? UserAccount.current() : UserAccount.load(context);
    }

    /** Whether the signed-in account accepted the store terms. */
    public boolean isTermsAccepted(Context context) {
        UserAccount user = getLocalUser(context);
        return user != null && user.isTermsAccepted();
    }

    private boolean isSignedUp(Context context) {
        // Any account counts as signed up, whether or not it accepted the terms.
        return getLocalUser(context) != null;
    }
}
