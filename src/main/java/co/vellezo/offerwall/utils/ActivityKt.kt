/*
 * Extension helpers for AppCompatActivity: one swaps a fragment into a container, and the other
 * installs a Toolbar as the action bar and then configures it.
 */
package co.vellezo.offerwall.utils

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

public fun AppCompatActivity.replaceFragment(fragment: Fragment, @IdRes frameId: Int)
{
    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(frameId, fragment)
    // commit schedules the replacement; it is not applied at once.
    transaction.commit()
}

public fun AppCompatActivity.setupActionBar(@IdRes toolbarId: Int, action: (ActionBar) -> Unit)
{
    setSupportActionBar(findViewById<Toolbar>(toolbarId))
    // The action runs only when the support action bar is non-null after setup.
    supportActionBar?.let { action(it) }
}
