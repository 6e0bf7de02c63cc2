/*
 * Exercises scan history three ways. Entries are produced through the home page and then shown,
 * opened, sorted, selected and deleted on the history tab. The main screen is recreated, and
 * selection mode must end cleanly across a pause. HistoryDao is also driven directly, including an
 * upgrade from a hand-built version 2 database. The helpers row and content read the list through
 * its adapter, so checks see the adapter's current state rather than views already on screen.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galsazo.anxinsao.activity.MainActivity;
import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.HistoryDbHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.model.CodeSettings;
import com.galsazo.anxinsao.model.HistoryRecord;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HistoryTest extends AppTest {

    static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row from its current data each time.
        return list.getAdapter().getView(i, null, list);
    }

    static String content(ListView list, int i) {
        return ((CodeSettings) list.getAdapter().getItem(i)).getContent();
    }

    @Test
    public void historyPageShowsOpensMarksAndDeletesEntries() throws Exception {
        // The URL verdicts arrive over the network on the main looper, so each result screen is
        // waited on before the next entry is made.
        Activity safe = ResultTest.typeOnHomePage("http://www.examplebank.com/login");
        waitFor("safe verdict", () -> ResultTest.text(safe, R.id.result).equals(safe.getString(R.string.resultTextSafe)));
        Activity phish = ResultTest.typeOnHomePage("http://www.examp1ebank.com/login");
        waitFor("phishing verdict", () -> ResultTest.text(phish, R.id.result).equals(phish.getString(R.string.resultTextDangerous)));
        ResultTest.typeOnHomePage("a note");
        Activity main = openApp();
        main.findViewById(R.id.main_tab_history).performClick();
        ListView list = main.findViewById(R.id.list_main_history);
        assertEquals(3, list.getAdapter().getCount());
        // Rows come newest first. The safe URL's row shows a title rather than its URL, while the
        // look-alike URL and the note show their text.
        String[] titles = {"a note", "http://www.examp1ebank.com/login", "示例银行"};
        // Each row's state strip is coloured by verdict: plain text, dangerous, safe.
        int[] colours = {R.color.result_text, R.color.result_danger, R.color.result_safe};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.item_history_title)).getText().toString());
            assertTrue(((TextView) row(list, i).findViewById(R.id.item_history_time)).getText().toString()
                    .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            assertEquals(main.getColor(colours[i]), ((ColorDrawable) row(list, i).findViewById(R.id.item_history_state).getBackground()).getColor());
        }

        // Row 2 is the oldest entry, the safe URL. Opening it from history must mark the result as
        // not a new scan.
        shadowOf(list).performItemClick(2);
        Activity result = next(main);
        assertTrue(result instanceof ResultActivity);
        assertEquals(false, result.getIntent().getBooleanExtra("isnewscan", true));
        assertEquals("http://www.examplebank.com/login", ResultTest.text(result, R.id.result_url));

        // After sorting oldest first, the safe URL moves to the top.
        shadowOf(main).clickMenuItem(R.id.action_sort_oldest);
        assertEquals("http://www.examplebank.com/login", content(list, 0));

        // A long click enters selection mode. Select all then ticks every row, including the last.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.item_history_check_box)).isChecked());
        // Back must be consumed by leaving selection mode, which hides every checkbox.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_history_check_box).getVisibility());

        // With oldest first, rows are safe, phishing, note. Marking rows 0 and 1 and deleting
        // leaves only the note, in the list and in the store.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(list).performItemClick(1);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a note", content(list, 0));
        assertEquals(1, new HistoryDao(main).getHistoryCount());

        // Deleting the last entry empties the list and shows the empty-list layout.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_null_list_layout).getVisibility());
    }

    /** After a recreate the main screen drives the pages it shows; a pause in selection mode keeps marks and count in step. */
    @Test
    public void recreatedMainScreenDrivesItsPagesAndPauseEndsSelection() throws Exception {
        // Registers HomeTest's gallery provider under the authority "media" so a picture can be
        // picked.
        Robolectric.setupContentProvider(HomeTest.Gallery.class, "media");
        ResultTest.typeOnHomePage("one");
        ResultTest.typeOnHomePage("two");
        // The main screen is recreated before use, so the checks below run against the rebuilt
        // pages.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, openApp().getIntent()).setup().recreate();
        MainActivity main = app.get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeTest.pickPicture(main, "three");
        // A picture picked after the recreate still opens a result with its decoded text.
        assertEquals("three", next(main).getIntent().getStringExtra("content"));

        main.findViewById(R.id.main_tab_history).performClick();
        ListView list = main.findViewById(R.id.list_main_history);
        shadowOf(main).clickMenuItem(R.id.action_sort_oldest);
        assertEquals("one", content(list, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Idling lets the toolbar menu refresh, after which the delete action is visible in
        // selection mode.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());

        // Row 1 is marked, then a pause and resume follow. A new long click on row 2 and delete
        // must then remove only that row. If the earlier marks survived, fewer than two entries
        // would remain.
        shadowOf(list).performItemClick(1);
        app.pause().resume();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(2, new HistoryDao(main).getHistoryCount());
        assertEquals("two", content(list, 1));
    }

    /** The store's rules: each field saved and read back under its own column, page bounds, search by title, upgrade. */
    @Test
    public void storeKeepsEachFieldAndPagesSearchesAndUpgrades() {
        Application app = RuntimeEnvironment.getApplication();
        // A version 2 database with the older column set and one row is built by hand, so opening
        // the DAO runs the upgrade. The old row must survive it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(AppConstants.DATABASE_NAME_HISTORY), null);
        old.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, text TEXT, format TEXT, display TEXT, timestamp INTEGER,"
                + " details TEXT, phish TEXT, similar_urls TEXT)");
        old.execSQL("INSERT INTO history (text, format, timestamp) VALUES ('old scan', 'QR_CODE', 5)");
        old.setVersion(2);
        old.close();

        HistoryDao dao = new HistoryDao(app);
        assertEquals("old scan", dao.getAllSimpleHistory().get(0).getContent());

        // Every field gets a distinct value, so a value saved or read under the wrong column shows
        // up as a mismatch.
        HistoryRecord record = new HistoryRecord("示例银行", "http://examplebank.com", "display", "details", 0,
                "a||b", "示例银行股份有限公司", 95, 80, 90, 42L, 1, "EAN_13");
        dao.saveHistory(record);
        HistoryRecord read = dao.getHistoryByTimestamp(42L);
        assertEquals("示例银行", read.getTitle());
        assertEquals("http://examplebank.com", read.getText());
        assertEquals("display", read.getDisplay());
        assertEquals("details", read.getDetails());
        assertEquals("a||b", read.getSimilarUrls());
        assertEquals("示例银行股份有限公司", read.getCompany());
        assertEquals(95, read.getTrustworthiness());
        assertEquals(80, read.getChildRate());
        assertEquals(90, read.getRate());
        assertEquals(1, read.getUrlState());
        assertEquals("EAN_13", read.getFormat());
        // Timestamp 43 was never saved, so the lookup returns null rather than a record.
        assertNull(dao.getHistoryByTimestamp(43L));
        // An update that passes null for similar URLs and company must store null, not keep the
        // old values.
        dao.updateHistory(new HistoryRecord("示例银行", "http://examplebank.com", null, null, 0, null, null, 95, 80, 90, 42L, 1, "EAN_13"));
        read = dao.getHistoryByTimestamp(42L);
        assertNull(read.getSimilarUrls());
        assertNull(read.getCompany());

        // 23 more entries plus the 2 already stored make 25.
        for (int i = 0; i < 23; i++) {
            dao.saveSimpleHistory(new CodeSettings("title " + i, "text " + i, 100 + i, 6, "QR_CODE"));
        }
        assertEquals(25, dao.getHistoryCount());
        ArrayList<CodeSettings> firstPage = dao.getSimpleHistoryPage(0, 0);
        assertEquals(20, firstPage.size());
        // Newest first: "text 22" has the largest timestamp, 122.
        assertEquals("text 22", firstPage.get(0).getContent());
        // With 25 rows and 20 on the first page, 5 are left, and a page past them is empty.
        assertEquals(5, dao.getSimpleHistoryPage(2, 20).size());
        assertEquals(0, dao.getSimpleHistoryPage(3, 20).size());

        assertEquals(1, dao.searchSimpleHistory("示例").size());
        // "title 1" matches title 1 and titles 10 to 19, which makes 11.
        assertEquals(11, dao.searchSimpleHistory("title 1").size());
    }
}
