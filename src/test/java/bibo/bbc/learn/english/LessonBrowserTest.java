/*
 * Each test opens MainActivity through startMain and works its navigation drawer with
 * performIdentifierAction. It then checks the toolbar title, the year tabs and the first tab's
 * rows, error view and favourite stars. Favourites go through FavoriteDbHelper: the star writes
 * lesson_tbl, and the recent, downloaded and favourite menus read recent_tbl, download_tbl and
 * lesson_tbl into the same first tab. Loads run in the background, so every check on loaded data
 * sits behind waitFor.
 */
package bibo.bbc.learn.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.ImageView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;

import com.elvetra.libs.common.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lesson browser and the favourite lessons. */
@RunWith(RobolectricTestRunner.class)
public class LessonBrowserTest extends AppTestBase {

    @Test
    public void yearTabsListTheServersLessonsOrSayItHasNone() {
        final MainActivity main = startMain();
        // The default category shows eight year tabs; tab 0 is the list LessonPlayerTest reaches
        // with a playlist key ending in "/0/2017".
        assertEquals("6 Minute English", main.getSupportActionBar().getTitle());
        assertEquals(8, main.tabLayout.getTabCount());
        LessonListFragment tab2017 = lessonTab(main, 0);
        assertEquals(2, tab2017.adapter.getItemCount());
        View first = row(tab2017.recyclerView, 0);
        assertEquals("Are you a good listener?", text(first, R.id.txt_lesson));
        assertEquals("Neil and Catherine talk about listening, and the words we use for it.", text(first, R.id.txt_lesson_des));
        // getCreatedFromResId names the resource the drawable came from; star_off here means the
        // lesson is not yet in lesson_tbl.
        assertEquals(R.drawable.star_off, shadowOf(((ImageView) first.findViewById(R.id.img_fav)).getDrawable()).getCreatedFromResId());
        // Tabs other than the first load on their own, so tab 1 needs its own wait before its data
        // is read.
        waitFor(() -> lessonTab(main, 1).adapter != null);
        assertEquals("Is walking good for you?", lessonTab(main, 1).packageEntry.getData().get(0).getName());
        // The server has no 2015 lessons of this category, and nothing is cached.
        final View error = lessonTab(main, 2).rootView.findViewById(R.id.frm_error);
        // The error frame only turns visible once the failed load comes back, hence the wait.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.server_error), text(error, R.id.txt_error_message));
    }

    @Test
    public void categoriesShowTheirYearsAndBackReturnsThroughThem() {
        final MainActivity main = startMain();
        // performIdentifierAction acts as if the drawer item were picked, switching the pager to
        // that category's years.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_cate_news_review, 0);
        assertEquals("News Review", main.getSupportActionBar().getTitle());
        assertEquals(2, main.tabLayout.getTabCount());
        assertEquals("2016", main.tabLayout.getTabAt(1).getText());
        assertEquals(View.VISIBLE, main.tabLayout.getVisibility());
        // The category's lessons arrive after the switch, so both the size and the name are polled
        // together.
        waitFor(() -> lessonTab(main, 0).packageEntry.getData().size() == 1
                && lessonTab(main, 0).packageEntry.getData().get(0).getName().equals("Storm hits the coast"));

        // A category with a single page hides the tab bar and clears the toolbar's scroll flags to
        // 0.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_cate_6_gammar, 0);
        assertEquals(1, main.pagerAdapter.getCount());
        assertEquals(View.GONE, main.tabLayout.getVisibility());
        assertEquals(0, ((AppBarLayout.LayoutParams) main.toolbar.getLayoutParams()).getScrollFlags());

        // Back walks the categories in reverse order of choosing, from grammar to News Review to
        // the default category; only a back from the default category finishes the activity.
        main.onBackPressed();
        assertEquals("News Review", main.getSupportActionBar().getTitle());
        assertEquals(2, main.pagerAdapter.getCount());
        main.onBackPressed();
        assertEquals("6 Minute English", main.getSupportActionBar().getTitle());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterARecreateAnotherCategoryLoadsIntoTheShownTabs() {
        // After a recreate, a category chosen from the drawer has to reach the new activity's
        // fragments; the check is that tab 0 is added and shows the new category's single row.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> lessonTab(controller.get(), 0).adapter != null);
        final MainActivity main = controller.recreate().get();
        // Lets the recreated activity's posted work run before the drawer is used.
        idle(50);
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_cate_news_review, 0);
        final LessonListFragment tab = lessonTab(main, 0);
        waitFor(() -> tab.isAdded() && tab.recyclerView.getChildCount() == 1);
        assertEquals("Storm hits the coast", text(row(tab.recyclerView, 0), R.id.txt_lesson));
    }

    @Test
    public void aPlaylistCachedBrokenShowsTheErrorAndIsFetchedAgain() {
        final MainActivity main = startMain();
        final LessonListFragment tab = lessonTab(main, 1);
        waitFor(() -> tab.adapter != null);
        // Overwrites the cached playlist, stored as an internal file named by the md5 of
        // playlistKey, with the text "null".
        CommonUtils.writeInternalFile(CommonUtils.md5(tab.playlistKey), "null", context);
        // Reading that cache makes the tab show server_error; the second reload below must fetch
        // the list again rather than stop at the bad cache.
        tab.reload("0", "2016");
        final View error = tab.rootView.findViewById(R.id.frm_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.server_error), text(error, R.id.txt_error_message));
        tab.reload("0", "2016");
        waitFor(() -> error.getVisibility() == View.GONE && tab.packageEntry.getData().size() == 1);
    }

    @Test
    public void theStarKeepsALessonInFavouritesAndTheTabsReMark() {
        final MainActivity main = startMain();
        final LessonListFragment tab = lessonTab(main, 0);
        final BbcLessonEntry lesson = tab.packageEntry.getData().get(0);
        ImageView star = (ImageView) row(tab.recyclerView, 0).findViewById(R.id.img_fav);
        // The click writes lesson_tbl and swaps the drawable at once, before any refresh reaches
        // the tab.
        star.performClick();
        assertTrue(new FavoriteDbHelper(context).existsInTable(lesson.getName(), "lesson_tbl"));
        assertEquals(R.drawable.star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        // com.fav.REFRESH makes the tab mark its lessons again from lesson_tbl.
        waitFor(lesson::isFav);
        // A list made for year "0" reads the favourites too.
        final LessonListFragment favs = LessonListFragment.newInstance("0", "0");
        // commitNow attaches the fragment synchronously, so its loading has begun before the wait.
        main.getSupportFragmentManager().beginTransaction().add(favs, "favs").commitNow();
        waitFor(() -> favs.adapter != null);
        assertEquals(lesson.getName(), favs.packageEntry.getData().get(0).getName());

        // The favourites menu reuses tab 0, whose data becomes the single starred lesson; the star
        // on that row then removes it from lesson_tbl.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        assertEquals(View.GONE, main.tabLayout.getVisibility());
        waitFor(() -> tab.packageEntry.getData().size() == 1 && tab.recyclerView.getChildCount() == 1);
        assertEquals(lesson.getName(), text(row(tab.recyclerView, 0), R.id.txt_lesson));
        row(tab.recyclerView, 0).findViewById(R.id.img_fav).performClick();
        assertFalse(new FavoriteDbHelper(context).existsInTable(lesson.getName(), "lesson_tbl"));
    }

    @Test
    public void recentDownloadsAndAnEmptyFavouritesListComeFromTheirTables() {
        final MainActivity main = startMain();
        final LessonListFragment tab = lessonTab(main, 0);
        BbcLessonEntry lesson = tab.packageEntry.getData().get(1);
        FavoriteDbHelper db = new FavoriteDbHelper(context);
        // The lesson is written straight into recent_tbl and lesson_tbl so that the recent list
        // has one entry, marked as a favourite.
        db.insertLesson(lesson, "recent_tbl");
        db.insertLesson(lesson, "lesson_tbl");

        main.navigationView.getMenu().performIdentifierAction(R.id.menu_recent, 0);
        waitFor(() -> tab.packageEntry.getData().size() == 1);
        assertEquals(lesson.getName(), tab.packageEntry.getData().get(0).getName());
        // isFav comes from lesson_tbl, so a lesson read from recent_tbl is marked when it is also
        // a favourite.
        assertTrue(tab.packageEntry.getData().get(0).isFav());

        // Nothing was put in download_tbl, so the downloads menu ends in the no_download_lesson
        // message.
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_download, 0);
        final View error = tab.rootView.findViewById(R.id.frm_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_download_lesson), text(error, R.id.txt_error_message));

        // With lesson_tbl emptied, the favourites list is empty and the error frame shows
        // no_fav_lesson instead of rows.
        db.deleteFromTable(lesson.getName(), "lesson_tbl");
        main.navigationView.getMenu().performIdentifierAction(R.id.menu_fav, 0);
        waitFor(() -> tab.packageEntry.getData().isEmpty() && error.getVisibility() == View.VISIBLE
                && text(error, R.id.txt_error_message).equals(main.getString(R.string.no_fav_lesson)));
    }
}
