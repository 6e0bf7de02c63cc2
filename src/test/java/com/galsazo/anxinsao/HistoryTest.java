package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.AppConstants;
import com.galsazo.anxinsao.base.HistoryDbHelper;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.model.CodeSettings;
import com.galsazo.anxinsao.model.HistoryRecord;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HistoryTest extends AppTest {

    @Test
    public void historyPageOpensMarksAndDeletesEntries() throws Exception {
        for (String text : new String[]{"first note", "second note", "third note"}) {
            ResultTest.typeOnHomePage(text);
            Thread.sleep(5);
        }
        Activity main = openApp();
        main.findViewById(R.id.main_tab_history).performClick();
        ListView list = main.findViewById(R.id.list_main_history);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("third note", ((CodeSettings) list.getAdapter().getItem(0)).getContent());

        shadowOf(list).performItemClick(2);
        Activity result = next(main);
        assertTrue(result instanceof ResultActivity);
        assertEquals(false, result.getIntent().getBooleanExtra("isnewscan", true));
        assertEquals("first note", ResultTest.text(result, R.id.result_url));

        shadowOf(main).clickMenuItem(R.id.action_sort_oldest);
        assertEquals("first note", ((CodeSettings) list.getAdapter().getItem(0)).getContent());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(list).performItemClick(1);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("third note", ((CodeSettings) list.getAdapter().getItem(0)).getContent());
        assertEquals(1, new HistoryDao(main).getHistoryCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_null_list_layout).getVisibility());
    }

    /** The store's rules: the shifted column mapping that save and read share, page bounds, search by title, upgrade. */
    @Test
    public void storeKeepsEachFieldAndPagesSearchesAndUpgrades() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(AppConstants.DATABASE_NAME_HISTORY), null);
        old.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, text TEXT, format TEXT, display TEXT, timestamp INTEGER,"
                + " details TEXT, phish TEXT, similar_urls TEXT)");
        old.execSQL("INSERT INTO history (text, format, timestamp) VALUES ('old scan', 'QR_CODE', 5)");
        old.setVersion(2);
        old.close();

        HistoryDao dao = new HistoryDao(app);
        assertEquals("old scan", dao.getAllSimpleHistory().get(0).getContent());

        HistoryRecord record = new HistoryRecord("示例银行", "http://examplebank.com", "details", "phish", 0,
                "a||b", "示例银行股份有限公司", 95, 80, 90, 42L, 1, "EAN_13");
        dao.saveHistory(record);
        HistoryRecord read = dao.getHistoryByTimestamp(42L);
        assertEquals("示例银行", read.getText());
        assertEquals("http://examplebank.com", read.getDisplay());
        assertEquals("details", read.getDetails());
        assertEquals("phish", read.getPhish());
        assertEquals("a||b", read.getSimilarUrls());
        assertEquals("示例银行股份有限公司", read.getCompany());
        assertEquals(95, read.getChildRate());
        assertEquals(80, read.getRate());
        assertEquals(90, read.getScore());
        assertEquals(1, read.getRiskLevel());
        assertEquals("EAN_13", read.getFormat());
        assertNull(dao.getHistoryByTimestamp(43L));

        for (int i = 0; i < 23; i++) {
            dao.saveSimpleHistory(new CodeSettings("title " + i, "text " + i, 100 + i, 6, "QR_CODE"));
        }
        assertEquals(25, dao.getHistoryCount());
        ArrayList<CodeSettings> firstPage = dao.getSimpleHistoryPage(0, 0);
        assertEquals(20, firstPage.size());
        assertEquals("text 22", firstPage.get(0).getContent());
        assertEquals(5, dao.getSimpleHistoryPage(2, 20).size());
        assertEquals(0, dao.getSimpleHistoryPage(3, 20).size());

        assertEquals(1, dao.searchSimpleHistory("示例").size());
        assertEquals(11, dao.searchSimpleHistory("title 1").size());
    }
}
