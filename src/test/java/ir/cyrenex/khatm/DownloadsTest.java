/*
 * Robolectric tests of the download flows against a local KhatmServer started once for the class.
 * Readers fetch page and sura audio and tafsir images, the finished files land under
 * Prefs.pathDownloads, and the download screens list, open and delete them. The server folder
 * holds only Ar/Page003.mp3, filled with seeded random bytes, so every other request meets a file
 * the server lacks. Each test starts from an empty downloads folder, writes its own files with
 * download, and waits with Wait.until for work the app finishes off the test thread or through the
 * looper. Helpers lay lists out at a fixed size to reach their rows and pick Delete in popup
 * menus.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.ui.activity.DownloadActivity;
import ir.cyrenex.khatm.ui.activity.DownloadManagerActivity;
import ir.cyrenex.khatm.ui.activity.QuranActivity;
import ir.cyrenex.khatm.ui.activity.QuranActivityPage;
import ir.cyrenex.khatm.ui.activity.QuranActivityTemp;
import ir.cyrenex.khatm.ui.activity.TafsirActivity;
import ir.cyrenex.khatm.ui.widget.ProgressDialogCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import khatmserver.KhatmServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * A class rule, so the folder exists before startServer and is removed only after stopServer.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static KhatmServer server;
    /**
     * A 200 KiB payload compared byte for byte after download, so a cut-short or mixed file fails.
     */
    private static final byte[] AUDIO = new byte[200 * 1024];

    @BeforeClass
    public static void startServer() throws Exception {
        File files = tmp.newFolder("files");
        // Seed 3 gives the same bytes on every run; they are filled in before being written to the
        // server folder.
        new Random(3).nextBytes(AUDIO);
        new File(files, "Ar").mkdirs();
        // The one file the server has; readers store it locally under AudioAr rather than Ar.
        Files.write(new File(files, "Ar/Page003.mp3").toPath(), AUDIO);
        server = KhatmServer.start(80, files, tmp.newFile("notices.txt"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Prefs.pathDownloads is fixed by the first test in the JVM and outlives it: start each test empty. */
    @Before
    public void emptyDownloadsAndKnowAnyAudio() {
        // Removes the whole tree so files from an earlier test can't make a reader treat audio as
        // already present.
        delete(new File(Prefs.pathDownloads));
        // Any data source reports a 60 s duration and no preparation delay, so ShadowMediaPlayer
        // can prepare any downloaded file without registering it.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children are deleted before their folder because File.delete fails on a non-empty one;
        // listFiles is null for a plain or missing file, which ends the recursion.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static File download(String folder, String name) throws Exception {
        // For example, download("Tafsir", "Page004.jpg") writes three bytes to
        // <pathDownloads>/Tafsir/Page004.jpg, creating the folder first, so the app finds the file
        // already there.
        File file = new File(Prefs.pathDownloads + "/" + folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private static List<View> rows(RecyclerView list) {
        // findViewHolderForAdapterPosition only sees laid-out rows, so the list is measured and
        // laid out at 480x800 first; a row outside that height yields no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    private static View rowTitled(RecyclerView list, String title) {
        for (View row : rows(list)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the Delete item of the download menu that was shown last (a support PopupMenu). */
    private static void chooseDeleteInLatestMenu() {
        ViewGroup content = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // it.
        ListView items = content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
        // Delete is taken to be the first item; performItemClick with a null view still calls the
        // list's item listener.
        items.performItemClick(null, 0, 0);
    }

    /** Leaving a reader releases its player and stops its seek bar updates. */
    private static void destroyReleasesThePlayer(ActivityController<?> reader) {
        // Read before destroy so the player's state can be checked once the activity is gone.
        MediaPlayer mp = ReflectionHelpers.getField(reader.get(), "mp");
        reader.destroy();
        // END is the state MediaPlayer reaches on release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        // Advances the main looper three seconds so delayed seek bar callbacks come due inside
        // this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void pageAudioDownloadLandsInAudioArAndPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every reader opened before keeps its download listener, and each moves the finished file.
        Robolectric.buildActivity(QuranActivity.class, new Intent(app, QuranActivity.class)
                .putExtra("SureMode", true).putExtra("SureNumber", 1)).setup();
        // Page 3, because its Arabic audio is the only one the server has.
        ActivityController<QuranActivityPage> reader = Robolectric.buildActivity(QuranActivityPage.class,
                new Intent(app, QuranActivityPage.class).putExtra("page", 3)).setup();
        QuranActivityPage activity = reader.get();
        View button = activity.findViewById(R.id.download_audio_ar);
        View player = activity.findViewById(R.id.play_layout);
        // The player row stays hidden while the page has no audio.
        assertEquals(View.GONE, player.getVisibility());

        button.performClick();
        // The button is disabled for the whole download and enabled again when it ends.
        assertFalse(button.isEnabled());
        File file = new File(Prefs.pathDownloads + "/AudioAr/Page003.mp3");
        // Polled because the download completes off the test thread.
        Wait.until(file::exists);
        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, player.getVisibility());
        // Tapping the page image starts the downloaded audio.
        activity.findViewById(R.id.imageView).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mp")).isPlaying());
        // Matching all 200 KiB shows the file is whole even though two readers' listeners move it.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        destroyReleasesThePlayer(reader);
    }

    @Test
    public void pageSwipedAwayFromDuringItsDownloadIsNotMarkedDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QuranActivityPage activity = Robolectric.buildActivity(QuranActivityPage.class,
                new Intent(app, QuranActivityPage.class).putExtra("page", 3)).setup().get();
        View button = activity.findViewById(R.id.download_audio_ar);
        button.performClick();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
        // The pager moves to position 3, page 4, while page 3 downloads: the file still lands, but
        // page 4 must not show a player for it.
        Wait.until(new File(Prefs.pathDownloads + "/AudioAr/Page003.mp3")::exists);
        assertEquals(View.GONE, activity.findViewById(R.id.play_layout).getVisibility());

        // Page 4's own audio is fetched, and the server lacks it.
        button.performClick();
        assertFalse(button.isEnabled());
        // The button comes back enabled once the failed download ends.
        Wait.until(button::isEnabled);
        // QuranActivityPage reports the missing file with error_url_illegal.
        assertEquals(app.getString(R.string.error_url_illegal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tempReaderDownloadsOverAStaleFileAndFindsSuraAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the external storage root 1000 total, free and available blocks, so storage
        // queries made for the download see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ActivityController<QuranActivityTemp> reader = Robolectric.buildActivity(QuranActivityTemp.class,
                new Intent(app, QuranActivityTemp.class).putExtra("page", 3)).setup();
        QuranActivityTemp activity = reader.get();
        File file = download("AudioAr", "Page003.mp3"); // left behind after the reader opened
        View button = activity.findViewById(R.id.download_audio_ar);
        button.performClick();
        assertFalse(button.isEnabled());
        Wait.until(button::isEnabled);
        // The server's bytes now fill the file, so the three-byte file written after the reader
        // opened did not stop the download.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_layout).getVisibility());
        // The player's data source is the path the download wrote.
        assertEquals(DataSource.toDataSource(file.getPath()),
                shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mp")).getDataSource());

        // A file the server lacks gives the button back with a message.
        View persian = activity.findViewById(R.id.download_audio_fa);
        persian.performClick();
        Wait.until(persian::isEnabled);
        // This reader reports a missing file with faild_api rather than error_url_illegal.
        assertEquals(app.getString(R.string.faild_api), ShadowToast.getTextOfLatestToast());
        // The page reader is released before the sura reader is built.
        destroyReleasesThePlayer(reader);

        // In sura mode the sura's downloaded audio plays at a tap.
        download("AudioFa", "surah002.mp3");
        // Sura audio is named with a three-digit number, surah002.mp3 for sura 2.
        QuranActivityTemp sura = Robolectric.buildActivity(QuranActivityTemp.class, new Intent(app, QuranActivityTemp.class)
                .putExtra("SureMode", true).putExtra("SureNumber", 2)).setup().get();
        sura.findViewById(R.id.download_audio_fa).performClick();
        // Still enabled right after the click, since a file already present means no download
        // starts.
        assertTrue(sura.findViewById(R.id.download_audio_fa).isEnabled());
        assertEquals(View.VISIBLE, sura.findViewById(R.id.play_layout).getVisibility());
    }

    @Test
    public void downloadedTafsirOpensInTafsirActivity() throws Exception {
        // Tafsir images use the same three-digit page naming, here page 4 under Tafsir.
        File tafsir = new File(Prefs.pathDownloads + "/Tafsir/Page004.jpg");
        tafsir.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tafsir)) {
            // A real 20x30 JPEG, because TafsirActivity decodes it; the height 30 checked below
            // shows this file was the one decoded.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        QuranActivityPage activity = Robolectric.buildActivity(QuranActivityPage.class,
                new Intent(RuntimeEnvironment.getApplication(), QuranActivityPage.class).putExtra("page", 4)).setup().get();
        activity.findViewById(R.id.download_tafsir).performClick();
        // The intent the reader started is replayed into a TafsirActivity, so its extras must
        // point at the file.
        TafsirActivity tafsirScreen = Robolectric.buildActivity(TafsirActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(30, ((ImageView) tafsirScreen.findViewById(R.id.imageView)).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void fileTheServerLacksShowsTheErrorAndGivesTheButtonBack() {
        Application app = RuntimeEnvironment.getApplication();
        // Sura 2's Persian audio is absent from the server.
        QuranActivity activity = Robolectric.buildActivity(QuranActivity.class, new Intent(app, QuranActivity.class)
                .putExtra("SureMode", true).putExtra("SureNumber", 2)).setup().get();
        View button = activity.findViewById(R.id.download_audio_fa);

        button.performClick();
        assertFalse(button.isEnabled());
        Wait.until(button::isEnabled);
        assertEquals(app.getString(R.string.error_url_illegal), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.play_layout).getVisibility());
        assertFalse(new File(Prefs.pathDownloads + "/AudioFa/surah002.mp3").exists());
    }

    @Test
    public void downloadListOpensDeletesOneAndDeletesASelectionOfTwo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File page = download("AudioFa", "Page001.mp3");
        File surah = download("AudioFa", "surah002.mp3");
        File tafsir4 = download("Tafsir", "Page004.jpg");
        File tafsir5 = download("Tafsir", "Page005.jpg");
        // Four files in two categories; each list below shows only its own.
        DownloadManagerActivity manager = Robolectric.setupActivity(DownloadManagerActivity.class);
        String audio = app.getString(R.string.sound_title_downlads_items) + " ";

        // button2 opens the audio list, and button3, further down, opens the tafsir list.
        manager.findViewById(R.id.button2).performClick();
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertEquals(2, rows(recycler).size());
        // Titles join the audio prefix with a page number or a sura name; sura 2 reads
        // Prefs.sureName[1], so that array holds sura 1 at index 0.
        String pageTitle = audio + app.getString(R.string.page) + " 1";
        String surahTitle = audio + app.getString(R.string.sure) + " " + Prefs.sureName[1];
        rowTitled(recycler, pageTitle).findViewById(R.id.title).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(QuranActivityPage.class.getName(), opened.getComponent().getClassName());
        // A page row opens QuranActivityPage at that page.
        assertEquals(1, opened.getIntExtra("page", 0));
        rowTitled(recycler, surahTitle).findViewById(R.id.title).performClick();
        opened = shadowOf(list).getNextStartedActivity();
        assertEquals(QuranActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("SureNumber", 0));
        // There the surah's Persian audio counts as downloaded: a tap plays it instead of fetching it again.
        ActivityController<QuranActivity> surahReader = Robolectric.buildActivity(QuranActivity.class, opened).setup();
        QuranActivity surahScreen = surahReader.get();
        surahScreen.findViewById(R.id.download_audio_fa).performClick();
        assertTrue(surahScreen.findViewById(R.id.download_audio_fa).isEnabled());
        assertEquals(View.VISIBLE, surahScreen.findViewById(R.id.play_layout).getVisibility());
        destroyReleasesThePlayer(surahReader);

        // A row's own menu deletes at once, with no confirm dialog, removing only that file and
        // row.
        rowTitled(recycler, pageTitle).findViewById(R.id.menu_btn).performClick();
        chooseDeleteInLatestMenu();
        assertEquals(1, rows(recycler).size());
        assertFalse(page.exists());
        assertTrue(surah.exists());
        rowTitled(recycler, surahTitle);

        manager.findViewById(R.id.button3).performClick();
        list = Robolectric.buildActivity(DownloadActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
        recycler = (RecyclerView) list.findViewById(R.id.recyclerView);
        List<View> rows = rows(recycler);
        assertEquals(2, rows.size());
        // A long click starts selection, and a plain click then adds a second row.
        rows.get(0).findViewById(R.id.title).performLongClick();
        rows.get(1).findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.menu_selector).getVisibility());
        // items_selected is a format string filled with the count.
        assertEquals(String.format(app.getString(R.string.items_selected), 2),
                ((TextView) list.findViewById(R.id.text_menu)).getText().toString());
        // While a selection is active, the screen's own menu_btn acts on every selected row.
        list.findViewById(R.id.menu_btn).performClick();
        chooseDeleteInLatestMenu();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !tafsir4.exists() && !tafsir5.exists()); // the dialog runs its button's listener from the looper
        assertEquals(0, rows(recycler).size());
        // The selection bar hides once the list is empty.
        assertEquals(View.GONE, list.findViewById(R.id.menu_selector).getVisibility());
    }

    @Test
    public void deletingARowThroughItsMenuKeepsTheSelectionOnItsFiles() throws Exception {
        for (String name : new String[]{"Page004.jpg", "Page005.jpg", "Page006.jpg"}) download("Tafsir", name);
        // ACTION_MODE opens the list straight at the Tafsir category.
        DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DownloadActivity.class).putExtra(DownloadActivity.ACTION_MODE, "Tafsir")).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView);
        // Copied so the paths' order before any delete stays available for the checks below.
        List<String> paths = new ArrayList<>(ReflectionHelpers.<List<String>>getField(list, "pathFiles"));
        List<View> rows = rows(recycler);
        // Row 2's title is kept to find the untouched row afterwards.
        String lastTitle = ((TextView) rows.get(2).findViewById(R.id.title)).getText().toString();
        // Row 1 is selected, then row 0 goes through its own menu: the bulk delete must take the old row 1.
        rows.get(1).findViewById(R.id.title).performLongClick();
        rows.get(0).findViewById(R.id.menu_btn).performClick();
        chooseDeleteInLatestMenu();
        list.findViewById(R.id.menu_btn).performClick();
        chooseDeleteInLatestMenu();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One row left: row 0 went through its menu and the old row 1 through the bulk delete.
        Wait.until(() -> rows(recycler).size() == 1);
        // Index 1 of the pre-delete order is the file that was selected.
        assertFalse(new File(paths.get(1)).exists());
        assertTrue(new File(paths.get(2)).exists());
        rowTitled(recycler, lastTitle);
    }

    @Test
    public void progressDialogShowsAMessageSetAfterItOpens() {
        ProgressDialogCompat progress = new ProgressDialogCompat(Robolectric.setupActivity(DownloadManagerActivity.class));
        progress.setProgressStyle(ProgressDialogCompat.STYLE_HORIZONTAL);
        progress.show();
        // Set after show(), when the dialog's message view already exists and must become visible.
        progress.setMessage(RuntimeEnvironment.getApplication().getString(R.string.deleting));
        TextView message = (TextView) progress.findViewById(android.R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deleting), message.getText().toString());
    }
}
