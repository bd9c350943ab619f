/*
 * Tests the helpers beside the widget: the expandable category list built from the site's task
 * board, the encrypting wrapper over SharedPreferences, the advertiser task database and the
 * random hex generator. Board tests run against the site replacement from SiteHostTest, whose data
 * file setData edits before the code under test reads it. siteAnswering can also route all HTTP to
 * a stub that returns a fixed body.
 */
package net.galmerio.www.galmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SimpleExpandableListAdapter;

import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HelpersTest extends SiteHostTest {

    @Test
    public void taskCategoriesListTheBoardByCategory() throws Exception {
        // The data file is edited before the adapter is built, so the group and child counts
        // asserted below must reflect the changed category.
        setData("task.4.category", "1");
        TaskCategoryAdapter categories = new TaskCategoryAdapter(context);
        SimpleExpandableListAdapter adapter = categories.buildAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Groups carry their title under "groupName" and children theirs under "phoneName". A
        // child's text joins the task title and its budget in square brackets with the currency
        // suffix.
        assertEquals("Сёрфинг", ((Map<?, ?>) adapter.getGroup(0)).get("groupName"));
        assertEquals("Тесты", ((Map<?, ?>) adapter.getGroup(1)).get("groupName"));
        assertEquals(3, adapter.getChildrenCount(0));
        assertEquals("Посетить сайт [0.05 руб.]", ((Map<?, ?>) adapter.getChild(0, 0)).get("phoneName"));
        // getModeOf gives a group's category key from the board JSON. The tests group sits under
        // key "3", as the stub answer in the next test also shows.
        assertEquals("3", categories.getModeOf(1));
        assertEquals("501", categories.getIdOf(0, 2));
    }

    @Test
    public void aTaskMissingAFieldKeepsEveryCategoryWithItsOwnTasks() throws Exception {
        // The first task has no budget. The slow path "" never equals a request path, so nothing
        // is delayed. The check is that the incomplete task neither drops nor shifts category "3",
        // which keeps its one task, 301, in the second group.
        siteAnswering("{\"1\":[{\"id\":\"101\",\"title\":\"Посетить сайт\"}],"
                + "\"3\":[{\"id\":\"301\",\"title\":\"Пройти тест\",\"budget\":\"0.50\"}]}", "", 0);
        TaskCategoryAdapter categories = new TaskCategoryAdapter(context);
        SimpleExpandableListAdapter adapter = categories.buildAdapter();
        assertEquals("Тесты", ((Map<?, ?>) adapter.getGroup(1)).get("groupName"));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("301", categories.getIdOf(1, 0));
    }

    @Test
    public void taskCategoriesWithoutTheSiteAreEmpty() {
        // With the proxy gone the board can't be fetched, and the adapter must build an empty list
        // instead of failing.
        site.stop();
        assertEquals(0, new TaskCategoryAdapter(context).buildAdapter().getGroupCount());
    }

    @Test
    public void encryptedPreferencesKeepValuesSecret() {
        // Runs every check twice, once with keys encrypted and once with only values encrypted.
        for (boolean encryptKeys : new boolean[]{true, false}) {
            // Clears the raw file first so each pass starts with no entries.
            context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().clear().commit();
            EncryptedPreferences prefs = new EncryptedPreferences(context, "secure", "пароль", encryptKeys);
            prefs.put("логин", "Иван");
            prefs.put("token", "abc");
            assertEquals("Иван", prefs.get("логин"));

            Map<String, ?> stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE).getAll();
            // A plain key appears in the raw file only when keys are not encrypted. The plain
            // value must never appear.
            assertEquals(!encryptKeys, stored.containsKey("логин"));
            assertFalse(stored.containsValue("Иван"));

            String other;
            try {
                other = new EncryptedPreferences(context, "secure", "другой", encryptKeys).get("логин");
            } catch (EncryptedPreferences.EncryptionException e) {
                other = null;
            }
            assertNotEquals("Иван", other);

            // Putting null must act like a removal.
            prefs.put("логин", null);
            assertNull(prefs.get("логин"));
            prefs.remove("token");
            assertNull(prefs.get("token"));
            prefs.put("token", "abc");
            prefs.clear();
            // After clear the raw file must be completely empty, including any entries the wrapper
            // keeps for itself.
            assertTrue(context.getSharedPreferences("secure", Context.MODE_PRIVATE).getAll().isEmpty());
        }
    }

    @Test
    public void advertiserTaskStoreKeepsATask() {
        // Writes every listed column as its own name plus a suffix and reads the row back by the
        // id insert returned. This shows each column exists and round-trips text unchanged, and
        // that the helper creates dbreklam.db.
        SQLiteDatabase db = new ReklamDbHelper(context).getWritableDatabase();
        ContentValues task = new ContentValues();
        String[] columns = {"taskname", "taskkategory", "taskdescribe", "ansver", "arbinfo", "urlpl", "pay", "tasktehno", "term", "interval",
                "haveref", "serfreit", "reputation", "country", "country1", "country2", "country3", "country4", "country5", "bussines",
                "familyst", "sex", "agefrom", "ageto"};
        for (String column : columns) {
            task.put(column, column + " значение");
        }
        long id = db.insert("Tasks", null, task);
        Cursor c = db.query("Tasks", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        assertTrue(c.moveToFirst());
        for (String column : columns) {
            assertEquals(column + " значение", c.getString(c.getColumnIndex(column)));
        }
        c.close();
        db.close();
        assertTrue(context.getDatabasePath("dbreklam.db").exists());
    }

    @Test
    public void randomHexHasEveryLengthInRangeAndOnlyHexDigits() {
        Set<Integer> lengths = new HashSet<>();
        // Counts the lengths seen over 500 draws so the last assertion proves both ends of 3..6
        // are reachable, including the upper bound. The regex accepts either letter case.
        for (int i = 0; i < 500; i++) {
            String hex = RandomHexUtil.randomHexString(3, 6);
            assertTrue(hex, hex.matches("[0-9a-fA-F]{3,6}"));
            lengths.add(hex.length());
        }
        assertEquals(Set.of(3, 4, 5, 6), lengths);
    }
}
