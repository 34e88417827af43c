/*
 * Hosts three web pages in a ViewPager: the sniper page first, then the Allegro page, then the
 * eBay page. It also handles the back key and a single settings menu item. The pager is a public
 * static field so other classes can read and switch the current page. It is only set once onCreate
 * has run.
 */
package pl.cytetra.webviewver23.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import pl.cytetra.webviewver23.R;
import pl.cytetra.webviewver23.fragments.AllegroFragment;
import pl.cytetra.webviewver23.fragments.EbayFragment;
import pl.cytetra.webviewver23.fragments.SnajperFragment;
import pl.cytetra.webviewver23.fragments.WebViewFragment;

public class MainActivity extends FragmentActivity {
    public static ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mViewPager = (ViewPager) findViewById(R.id.container);
        // With three pages, a limit of 2 keeps every fragment alive. All three load at start, and
        // each keeps its history when swiped away.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SnajperFragment();
                    case 1:
                        return new AllegroFragment();
                    default:
                        return new EbayFragment();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item opens settings, since the menu holds only the one item added in
        // onCreateOptionsMenu.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // FragmentPagerAdapter tags each page "android:switcher:<container id>:<position>", so
        // this finds the visible page. The result is null if that page has not been created yet.
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem());
        if (fragment != null && fragment.canGoBack()) {
            fragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
