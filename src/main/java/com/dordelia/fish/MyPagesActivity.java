/*
 * Shows four article pages in a ViewPager with matching action bar tabs. Selecting a tab moves the
 * pager, and a page change selects the tab and refreshes the share intent for that page. The
 * options menu adds a share provider, a search view that sends submitted queries to the search
 * screen, and items that open other screens or finish with a result telling the caller which page
 * to show. onCreate must run before the menu is built, because createShareIntent reads the pager's
 * current item.
 */
package com.dordelia.fish;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.SearchView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dordelia.R;
import com.dordelia.fish.frames.MaterialPageFragment;
import com.dordelia.fish.frames.MyPaperFragment;
import com.dordelia.fish.frames.SharpPaperFragment;
import com.dordelia.fish.frames.SteelPageFragment;
import com.dordelia.fish.frames.TypesPaperFragment;

import java.util.Locale;

public class MyPagesActivity extends SherlockFragmentActivity implements
        ActionBar.TabListener {

    /**
     * Supplies the four pages; its getCount also decides how many tabs onCreate adds.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;
    /**
     * Set in onCreateOptionsMenu, which runs after onCreate, so the page listener checks it for
     * null until the menu exists.
     */
    private ShareActionProvider mProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pages);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ActionBar actionBar = getSupportActionBar();
        // Tab mode is required for the tabs added at the end of onCreate to show.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        FragmentManager fragmentManager = getSupportFragmentManager();

        mSectionsPagerAdapter = new SectionsPagerAdapter(fragmentManager);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                        // The share intent follows the page shown.
                        if (mProvider != null)
                            mProvider.setShareIntent(createShareIntent());
                    }
                });

        // One tab per page, in page order, so a tab's position and its page index are the same
        // number; onTabSelected and onPageSelected rely on that.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(mSectionsPagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.rus_bulat_gallery, menu);

        MenuItem item = menu.findItem(R.id.share);
        // The share intent is built here for the current page, and again on each page change.
        mProvider = (ShareActionProvider) item.getActionProvider();
        // Ranks share targets using the provider's default history file.
        mProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        mProvider.setShareIntent(createShareIntent());

        // The search view is taken from the first menu item by position, not by id, so the menu
        // resource must list it first with the platform SearchView as its action view.
        SearchView sView = (SearchView) menu.getItem(0).getActionView();
        sView.setQueryHint("Введите название ножа.");

        sView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                Intent intent = new Intent(getApplicationContext(),
                        SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                // CLEAR_TOP brings back a search activity already in the task instead of stacking
                // a new one; returning true marks the query as handled.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(SearchManager.QUERY, query);
                startActivityForResult(intent, 0);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });


        return true;
    }

    /**
     * Maps the current page to a link and sends it as plain text. Pages 0 to 3 each have their own
     * link, and any other index falls back to the link of page 0.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri;

        switch (mViewPager.getCurrentItem()) {
            case 0:
                uri = Uri.parse("http://shop.example/?page_id=1979");
                break;
            case 1:
                uri = Uri.parse("http://shop.example/?p=2586");
                break;
            case 2:
                uri = Uri.parse("http://shop.example/?page_id=1397");
                break;
            case 3:
                uri = Uri.parse("http://shop.example/?page_id=1489");
                break;
            default:
                uri = Uri.parse("http://shop.example/?page_id=1979");
                break;
        }

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        return shareIntent;
    }

    /**
     * Screen items start an activity and then fall through to the superclass. Home, catalog and
     * favorites finish and return true; catalog and favorites first set result code 1 with a
     * navigate extra of TabActivity.CAT_CATALOG or 2 for the caller to read.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.offer) {
            Intent intent = new Intent(this, OrderActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.info) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.papers) {
            Intent intent = new Intent(this, MyPagesActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else if (item.getItemId() == R.id.action_catalog) {
            Intent data = new Intent();
            data.putExtra("navigate", TabActivity.CAT_CATALOG);
            setResult(1, data);
            this.finish();
            return true;
        } else if (item.getItemId() == R.id.orders) {
            Intent i = new Intent(MyPagesActivity.this, OrdersActivity.class);
            startActivity(i);
        } else if (item.getItemId() == R.id.action_favoriets) {
            Intent data = new Intent();
            data.putExtra("navigate", 2);
            setResult(1, data);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Tab position equals page index because of the order the tabs were added in onCreate.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page is a MyPaperFragment built from a fixed string and a page class. An index
         * outside 0 to 3 returns null, but getCount of 4 keeps the pager from asking for one.
         */
        @Override
        public SherlockFragment getItem(int i) {
            SherlockFragment fragment = null;
            switch (i) {
                case 0:
                    fragment = MyPaperFragment.newInstance("kuku", SteelPageFragment.class);
                    break;
                case 1:
                    fragment = MyPaperFragment.newInstance("kuku", TypesPaperFragment.class);
                    break;
                case 2:
                    fragment = MyPaperFragment.newInstance("kuku", MaterialPageFragment.class);
                    break;
                case 3:
                    fragment = MyPaperFragment.newInstance("kuku", SharpPaperFragment.class);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Titles come from four string resources, upper-cased with the default locale so case
         * rules follow the device language; any other position gives null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
                case 3:
                    return getString(R.string.title_section4).toUpperCase(l);
            }
            return null;
        }
    }

}
