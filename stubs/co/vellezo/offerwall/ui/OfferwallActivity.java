/*
 * Stand-in for the offerwall SDK's screen (an ad service that cannot be had): it shows the campaign
 * list of the offerwall, which here is always empty, and pays nothing. It is built on the
 * offerwall library's own helpers that are in the tree (setupActionBar, replaceFragment,
 * Subscribable). OfferwallManager.openOfferwall starts it.
 */
package co.vellezo.offerwall.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

import co.vellezo.offerwall.utils.ActivityKtKt;
import kotlin.Unit;

public class OfferwallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);
        ActivityKtKt.setupActionBar(this, R.id.toolbar_offerwall, bar -> {
            bar.setTitle(R.string.offerwall_title);
            bar.setDisplayHomeAsUpEnabled(true);
            return Unit.INSTANCE;
        });
        if (savedInstanceState == null) {
            ActivityKtKt.replaceFragment(this, new CampaignListFragment(), R.id.frame_offerwall);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
