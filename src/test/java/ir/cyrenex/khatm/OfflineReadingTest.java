/*
 * End-to-end checks of offline reading under Robolectric: menus, the page dialog and the settings
 * dialog are clicked through, the Intent each screen starts is captured and launched by hand, and
 * the verses bound to the resulting RecyclerView or pager page are compared as sura:aye spans.
 * DataBaseHelper and PagesQuran are also queried directly, to pin which verses each page holds and
 * to check that queries leave no SQLite database open. The helpers share no state. Each step that
 * posts work to the main looper is followed by idle() or Wait.until before asserting.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.cyrenex.khatm.Moudle.Aye;
import ir.cyrenex.khatm.Moudle.Page;
import ir.cyrenex.khatm.adapters.AyeAdapter;
import ir.cyrenex.khatm.prefs.DataBaseHelper;
import ir.cyrenex.khatm.prefs.PagesQuran;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.activity.OfflineQuranActivity;
import ir.cyrenex.khatm.ui.activity.QuranActivity;
import ir.cyrenex.khatm.ui.activity.QuranActivityPage;
import ir.cyrenex.khatm.ui.activity.SureMenuActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineReadingTest {

    /**
     * Runs every task queued on the main looper, so clicks and adapter updates posted there have
     * taken effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so views get laid out; the idle afterwards drains work the activity posted while
        // starting.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Takes the next Intent the activity tried to start and fails unless it targets the
        // expected class; the Intent is returned so the test can launch that screen itself with
        // open().
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** First and last verse as "sura:aye..sura:aye". */
    private static String span(Page page) {
        // Needs a page with at least one verse; on an empty page getAye(-1) would be asked for.
        Aye first = page.getAye(0), last = page.getAye(page.getAyeCount() - 1);
        return first.getSureID() + ":" + first.getAyeID() + ".." + last.getSureID() + ":" + last.getAyeID();
    }

    private static Page shown(RecyclerView list) {
        // Fails with a ClassCastException if the list is bound to any adapter other than
        // AyeAdapter.
        return ((AyeAdapter) list.getAdapter()).getPage();
    }

    @Test
    public void suraMenuOpensSurasAndSearchNarrowsIt() {
        OfflineQuranActivity offline = Robolectric.setupActivity(OfflineQuranActivity.class);
        // button1 leads to the sura menu; Robolectric does not start activities itself, so its
        // Intent is handed to open().
        offline.findViewById(R.id.button1).performClick();
        SureMenuActivity menu = open(SureMenuActivity.class, next(offline, SureMenuActivity.class));
        RecyclerView suras = (RecyclerView) menu.findViewById(R.id.recyclerView);
        // One row per sura, 114 in all, before any search text is typed.
        assertEquals(114, suras.getAdapter().getItemCount());

        suras.getChildAt(0).performClick();
        QuranActivity fatiha = open(QuranActivity.class, next(menu, QuranActivity.class));
        assertEquals("1:1..1:7", span(shown((RecyclerView) fatiha.findViewById(R.id.recyclerView))));
        // SureNameCode is indexed from zero, so sura 1 is entry 0 and sura 112 below is entry 111.
        assertEquals(Prefs.SureNameCode[0], text(fatiha, R.id.sureName));

        ((EditText) menu.findViewById(R.id.search)).setText("سوره الإخلاص");
        // Filtering is awaited rather than idled once: the adapter must report a single match and
        // the list must have laid out exactly one child before that child is clicked.
        Wait.until(() -> suras.getAdapter().getItemCount() == 1 && suras.getChildCount() == 1);
        suras.getChildAt(0).performClick();
        Intent ikhlas = next(menu, QuranActivity.class);
        // The filtered row carries its real sura number, 112, not its position 0 in the filtered
        // list, and starts the reader at verse 1.
        assertEquals(112, ikhlas.getIntExtra("SureNumber", 0));
        assertEquals(1, ikhlas.getIntExtra("AyeNumber", 0));
        QuranActivity reader = open(QuranActivity.class, ikhlas);
        assertEquals("112:1..112:4", span(shown((RecyclerView) reader.findViewById(R.id.recyclerView))));
        assertEquals(Prefs.SureNameCode[111], text(reader, R.id.sureName));
    }

    @Test
    public void pagesHoldTheirVerses() throws Exception {
        PagesQuran pages = new PagesQuran();
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // The database is prepared before the first query, as in the next test.
        db.createDataBase();
        assertEquals("1:1..1:7", span(db.getQuran(pages.getInfoByPage(1))));
        assertEquals("2:1..2:5", span(db.getQuran(pages.getInfoByPage(2))));
        assertEquals("3:1..3:9", span(db.getQuran(pages.getInfoByPage(50))));
        Page last = db.getQuran(pages.getInfoByPage(604));
        assertEquals("112:1..114:6", span(last));
        // The last page holds three whole suras: 4 + 5 + 6 = 15 verses from 112:1 to 114:6.
        assertEquals(4 + 5 + 6, last.getAyeCount());
        HashMap<String, Integer> fourSuras = pages.getInfoByPage(596);
        // Overriding EndSure in the returned map makes getQuran read on to the end of sura 95, so
        // one Page can span four suras.
        fourSuras.put("EndSure", 95);
        Page wide = db.getQuran(fourSuras);
        assertEquals("92:15..95:8", span(wide));
        // 7 + 11 + 8 + 8 = 34: the rest of sura 92 from verse 15, then suras 93, 94 and 95 whole.
        assertEquals(7 + 11 + 8 + 8, wide.getAyeCount());
        // The reverse lookups agree with the spans above: sura 3 starts on page 50, and the pair
        // (6, 114) lands on the last page, 604.
        assertEquals(50, pages.getNumPageForSure(3));
        assertEquals(604, pages.getNumPageForAye(6, 114));
    }

    @SuppressWarnings("unchecked")
    private static int openDatabases() throws Exception {
        // getActiveDatabases is a private static method of SQLiteDatabase, so it is reached by
        // reflection and invoked with a null receiver.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        int open = 0;
        for (SQLiteDatabase db : (List<SQLiteDatabase>) active.invoke(null)) {
            if (db.isOpen()) open++;
        }
        return open;
    }

    @Test
    public void readingVersesLeavesNoDatabaseOpen() throws Exception {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        db.createDataBase();
        // The baseline is taken after createDataBase, so whatever that call leaves open is not
        // charged to the reads below.
        int before = openDatabases();
        for (int page = 1; page <= 3; page++) {
            // A fresh helper per page that the test never closes, so any database a read opens
            // must be closed by the read itself.
            new DataBaseHelper(RuntimeEnvironment.getApplication()).getQuran(new PagesQuran().getInfoByPage(page));
        }
        db.getSure(1);
        db.getOnlyOneAye(1, 1);
        // Equal counts mean getQuran, getSure and getOnlyOneAye each closed the database they
        // opened.
        assertEquals(before, openDatabases());
    }

    @Test
    public void pageDialogOpensThePagerOnTheChosenPage() {
        OfflineQuranActivity offline = Robolectric.setupActivity(OfflineQuranActivity.class);
        offline.findViewById(R.id.button2).performClick();
        idle();
        // The page dialog is the most recently shown dialog. The test keeps these references and
        // reuses them after each later click on button2, so it relies on that button showing the
        // same dialog again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText box = (EditText) dialog.findViewById(R.id.editText);
        ViewGroup preview = (ViewGroup) dialog.findViewById(R.id.aye_of_page);
        DataBaseHelper db = new DataBaseHelper(offline);
        box.performClick();
        // 700 is past the last page: the preview below shows page 604's verses, and pressing OK
        // opens page 604.
        box.setText("700");
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        // With the box checked, the preview's first child holds the Arabic text of 112:1, the
        // first verse of page 604.
        assertEquals(db.getOnlyOneAye(112, 1).get("ArabicAye"), ((TextView) preview.getChildAt(0)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(1);
        // Spinner item 1 switches the second child to the Farsi text of 114:6, the page's last
        // verse.
        assertEquals(db.getOnlyOneAye(114, 6).get("FarsiAye"), ((TextView) preview.getChildAt(1)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(604, next(offline, QuranActivityPage.class).getIntExtra("page", 0));

        offline.findViewById(R.id.button2).performClick();
        box.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, next(offline, QuranActivityPage.class).getIntExtra("page", 0));

        offline.findViewById(R.id.button2).performClick();
        // Eleven digits, more than an int holds, still open page 604 rather than failing.
        box.setText("12345678901");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(604, next(offline, QuranActivityPage.class).getIntExtra("page", 0));

        // Picking a sura: tapping the closed spinner hands it the page box, then the pick sets it.
        offline.findViewById(R.id.button2).performClick();
        Spinner suras = (Spinner) dialog.findViewById(R.id.spinner);
        suras.getSelectedView().performClick();
        // Item 113 of the sura spinner is sura 114, whose page 604 is written into the box.
        suras.setSelection(113);
        idle();
        assertEquals("604", box.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent toPage = next(offline, QuranActivityPage.class);
        assertEquals(114, toPage.getIntExtra("SureID", 0));

        QuranActivityPage reader = open(QuranActivityPage.class, toPage);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.viewPager);
        // Pager items are numbered from zero, so page 604 is item 603.
        assertEquals(603, pager.getCurrentItem());
        RecyclerView list = null;
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // The fragment for a pager item carries its index under "num", and its root view is
            // the verse list.
            if (fragment.getArguments().getInt("num") == 603) list = (RecyclerView) fragment.getView();
        }
        assertEquals("112:1..114:6", span(shown(list)));
        // Sura 114 starts after 4 verses of sura 112 and 5 of sura 113, so the list is scrolled to
        // position 4 + 5 = 9.
        assertEquals(9, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(reader.getString(R.string.page) + " 604", text(reader, R.id.pageNumber));
        // Here the header takes its name from Prefs.sureName, entry 113 for sura 114, while after
        // the swipe below it matches SureNameCode.
        assertEquals(Prefs.sureName[113], text(reader, R.id.sureName));

        // Item 49 is page 50, which starts sura 3, so the header reads entry 2.
        pager.setCurrentItem(49);
        idle();
        assertEquals(reader.getString(R.string.page) + " 50", text(reader, R.id.pageNumber));
        assertEquals(Prefs.SureNameCode[2], text(reader, R.id.sureName));
    }

    @Test
    public void settingsChangeTheBoundRowsAndKeepTheFont() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranActivity.class)
                .putExtra("SureMode", true).putExtra("SureNumber", 1).putExtra("AyeNumber", 1);
        QuranActivity reader = open(QuranActivity.class, intent);
        RecyclerView list = (RecyclerView) reader.findViewById(R.id.recyclerView);
        reader.findViewById(R.id.img_setting).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The size in pixels before zooming is the baseline for the check below.
        float size = ((TextView) list.getChildAt(0).findViewById(R.id.aye)).getTextSize();
        // Three changes in one dialog: zoom once, pick font item 1 and flip switch1; a single idle
        // then rebinds the visible rows.
        dialog.findViewById(R.id.zoom).performClick();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        dialog.findViewById(R.id.switch1).performClick();
        idle();
        TextView aye = (TextView) list.getChildAt(0).findViewById(R.id.aye);
        float sp = reader.getResources().getDisplayMetrics().scaledDensity;
        // One zoom step adds 2 sp, converted to pixels with scaledDensity; at a density of 1.5
        // that is 3 pixels.
        assertEquals(size + 2 * sp, aye.getTextSize(), 0.01);
        // assertSame requires setTypeface to hand out one shared Typeface for that font, not a new
        // object on each call.
        assertSame(new setTypeface(reader).getTypefaceArabiAdobi(), aye.getTypeface());
        // switch1 hides the translation row of each bound verse.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tarjome).getVisibility());

        // Opening the settings again in a new reader leaves the chosen font on the rows.
        QuranActivity again = open(QuranActivity.class, intent);
        // Opening the dialog without changing anything must not reset the font the first reader
        // chose.
        again.findViewById(R.id.img_setting).performClick();
        idle();
        RecyclerView rows = (RecyclerView) again.findViewById(R.id.recyclerView);
        assertSame(new setTypeface(reader).getTypefaceArabiAdobi(), ((TextView) rows.getChildAt(0).findViewById(R.id.aye)).getTypeface());
    }
}
