/*
 * Shows vocabulary entries passed in the launch intent under "vocabs", in a ViewPager whose single
 * tab holds one VocabListFragment. The toolbar menu offers remove-all: after confirmation it
 * clears the favorites table, empties the shared list and pushes the empty list into the fragment
 * through the adapter. Back returns to MainActivity with CLEAR_TOP.
 */
package bibo.bbc.learn.english;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.VocabEntry;

import com.elvetra.libs.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class VocabDetailActivity extends AppCompatActivity {
    Toolbar toolbar;
    ViewPager viewPager;
    VocabPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    MenuItem removeAllItem;
    /**
     * Shared with the adapter, which hands this list to the fragment. onCreate replaces it with
     * the intent extra, or with an empty list if the extra is missing.
     */
    private ArrayList<VocabEntry> vocabList = new ArrayList<>();

    private void showRemoveAllDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.delete_add_all_ask);
        alert.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The database, the shared list and the fragment are cleared in that order. The
                // menu item is then hidden because nothing is left to remove.
                new FavoriteDbHelper(VocabDetailActivity.this).clearVocab();
                vocabList.clear();
                pagerAdapter.refreshFragment();
                removeAllItem.setVisible(false);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Brings MainActivity to the top and removes any activities above it, before the normal
        // back handling finishes this one.
        Intent returnIntent = new Intent(VocabDetailActivity.this, MainActivity.class);
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_detail);
        CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar_light, this);
        // The caller must put a serializable ArrayList of VocabEntry; a missing extra is replaced
        // by an empty list below.
        vocabList = (ArrayList<VocabEntry>) getIntent().getSerializableExtra("vocabs");
        if (vocabList == null) {
            vocabList = new ArrayList<>();
        }
        // setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setup view pager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new VocabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(10);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // update title
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = getString(R.string.app_name);
        }
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vocab_detail_menu, menu);
        removeAllItem = menu.findItem(R.id.menu_vocab_remove_all);
        // Hides remove-all when the screen opens with no entries. showRemoveAllDialog hides it
        // again after clearing.
        if (vocabList == null || vocabList.size() == 0) {
            removeAllItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_vocab_remove_all:
                showRemoveAllDialog();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter with one page: titles gets one entry in the constructor and sets the count, and
     * getItem returns listFragment for position 0.
     */
    class VocabPagerAdapter extends FragmentStatePagerAdapter {
        VocabListFragment listFragment;
        private final List<String> titles = new ArrayList<String>();

        public VocabPagerAdapter(FragmentManager fm) {
            super(fm);
            setupFragments();
        }

        private void setupFragments() {
            listFragment = VocabListFragment.newInstance(vocabList, getString(R.string.no_fav_vocab));
            titles.add(getString(R.string.tab_vocab));
        }

        /**
         * Pushes the current vocabList into whichever fragment instantiateItem last recorded, or
         * into the one built in setupFragments.
         */
        public void refreshFragment() {
            if (listFragment != null) {
                listFragment.setEntries(vocabList);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return listFragment;
                default:
                    break;
            }
            return null;
        }

        /**
         * After the activity is recreated, the pager shows the fragment the manager restored, so
         * refreshFragment must reach that one.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            listFragment = (VocabListFragment) super.instantiateItem(container, position);
            return listFragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
