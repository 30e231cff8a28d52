/*
 * Shows Quran text from a local database in a RecyclerView, either one page at a time or one sura
 * at a time, and keeps the header's sura name and page number in step with scrolling. For the
 * current page or sura it offers three downloads (Ar audio, Fa audio and a Tafsir image), each run
 * by the inner Download task. Download writes into a folder for its kind and reports back through
 * progressChangeListener, which updates the matching LoadingButton and loads finished audio into
 * the one shared MediaPlayer. A settings dialog changes the font size and the displayAye flag in
 * the "Setting" preferences, and two buttons send "end" or "cancel" requests to a web API.
 * onCreate must create views, then helper classes, then folders, before it reads the intent and
 * builds the list.
 */
package ir.cyrenex.khatm.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cyrenex.khatm.Moudle.Page;
import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.adapters.AyeAdapter;
import ir.cyrenex.khatm.prefs.DataBaseHelper;
import ir.cyrenex.khatm.prefs.DownloadManager;
import ir.cyrenex.khatm.prefs.PagesQuran;
import ir.cyrenex.khatm.prefs.PermissonUtils;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.ProgressChangeListener;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.widget.LoadingButton;
import ir.cyrenex.khatm.ui.widget.PlayPauseDrawable;
import ir.cyrenex.khatm.ui.widget.RecyclerFastScroller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for every button and as the audio seek bar listener, so user
 * seeks go to the shared MediaPlayer.
 */
public class QuranActivityTemp extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * True means page mode and false means sura mode. It is static, so it is shared by every
     * instance and read by the scroll listener; onCreate sets it back to true before reading the
     * intent.
     */
    public static boolean isPageMode = true;
    RecyclerView recyclerView;
    TextView tvSureName, tvPageNumber;

    ImageView imageView;
    SeekBar seekBar;
    LinearLayout play_layout, control_page_layout;
    LoadingButton btn_download_audio_fa, btn_download_audio_ar, btn_download_tafsir;
    LoadingButton btn_notif_read, btn_cancel_read;

    /**
     * WhichDownload and WhichIsPlaying hold one of the download codes declared below. page stays 0
     * unless the intent carries "page", and fontSize is replaced by the stored value in onCreate.
     */
    int WhichDownload, WhichIsPlaying, page, SureID, SureNumber, fontSize = 28;
    Prefs Prefs;
    MediaPlayer mp;

    /**
     * Each flag is set when the file for its kind already exists on disk or has just finished
     * downloading. It decides whether a button tap starts a download or plays or opens the local
     * file.
     */
    boolean BeforDownloadedTafsir, BeforDownloadedAudioAr, BeforDownloadedAudioFa;
    /**
     * Filled on demand by getLinks or from an "info" API answer. In sura mode LinkTafsir stays
     * null.
     */
    String LinkAudioAr, LinkAudioFa, LinkTafsir;
    /**
     * These codes match the button_number values of getDirectoryOfPage and the which_file codes
     * worked out from a URL in the listener and in Download.
     */
    final int DownloadSoundArBtn = 1;
    final int DownloadSoundFaBtn = 2;
    final int DownloadTafsir = 3;
    private Handler myHandler = new Handler();
    /**
     * Adapter position that was at the top of the list on the last scroll event, so onScrolled
     * only updates the header when the top row changes.
     */
    int firstVisableItemPos;
    AlertDialog alert;
    SwitchCompat switchDisAye;
    /**
     * Runs on the main-thread handler and copies the player position into the seek bar, then posts
     * itself again one second later, so it keeps ticking once setMediaPlayerSettings first posts
     * it. Positions are in milliseconds, which matches the seek bar maximum taken from
     * getDuration.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            int startTime = mp.getCurrentPosition();
            seekBar.setProgress(startTime);
            myHandler.postDelayed(this, 1000);
        }
    };
    setTypeface setTypeface;
    LinearLayoutManager linearLayoutManager;
    /**
     * Page details from pagesQuran.getInfoByPage, read for "StartSure". It is set only when the
     * intent carries a page.
     */
    HashMap<String, Integer> infoPageOnline;
    ImageView SettingBtn;
    TextView tvSize;
    ImageView imZoom, imUnZoom;
    File folderTafsir, folderAudioFa, folderAudioAr;
    SharedPreferences pref;
    PagesQuran pagesQuran;
    DownloadManager downloadManager;
    /**
     * Called by Download.doInBackground, so onProgressChange and onCancel run on the background
     * thread and post view changes with runOnUiThread; onFinish is posted to the UI thread.
     */
    private ProgressChangeListener progressChangeListener = new ProgressChangeListener() {
        @Override
        public void onProgressChange(String url, int totalSize, int downloadedSize) {
            // Finds the kind of file from the URL: "/Ar" together with "mp3" gives Ar audio,
            // "Tafsir" together with "jpg" gives Tafsir, and any other URL gives Fa audio. The same
            // rule is repeated in onFinish and in the Download constructor, so all three must be
            // changed together.
            int which_file;
            if (url.contains("/Ar") && url.contains("mp3"))
                which_file = DownloadSoundArBtn;
            else
                if (url.contains("Tafsir") && url.contains("jpg"))
                    which_file = DownloadTafsir;
                else
                    which_file = DownloadSoundFaBtn;


            final LoadingButton view;

            if (which_file == DownloadSoundArBtn)
                view = btn_download_audio_ar;
            else if (which_file == DownloadSoundFaBtn)
                view = btn_download_audio_fa;
            else
                view = btn_download_tafsir;

            view.setAnimationInDirection(0);

            // Converts bytes to megabytes; for example, 1572864 downloaded bytes become 1.5.
            float downloadedMB = downloadedSize / (1024f * 1024f);
            final float TotalSizeMB = totalSize / (1024f * 1024f);

            // String.format uses the default locale, so the decimal separator that some locales
            // produce is replaced by a dot before the text is shown.
            final String strDownloadedMB = String.format("%.1f", downloadedMB);
            final String strTotalSizeMB = String.format("%.1f", TotalSizeMB);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view.setLoadingText(strDownloadedMB.replace("\u066b", ".") + "/" + strTotalSizeMB.replace("\u066b", ".") + " MB");
                }
            });
            Log.i("LogDownlading", "downloadedMB: " + downloadedMB + "  TotalSizeMB: " + TotalSizeMB + " strTotalSizeMB:" + strTotalSizeMB + " strDownloadedMB:" + strDownloadedMB);
        }

        @Override
        public void onFinish(String url, String filePath) {
            int which_file;
            if (url.contains("/Ar") && url.contains("mp3"))
                which_file = DownloadSoundArBtn;
            else
            if (url.contains("Tafsir") && url.contains("jpg"))
                which_file = DownloadTafsir;
            else
                which_file = DownloadSoundFaBtn;

            Toast.makeText(QuranActivityTemp.this, getResources().getString(R.string.finished_download), Toast.LENGTH_SHORT).show();
            final LoadingButton view;
            File folder;
            if (which_file == DownloadSoundArBtn) {
                view = btn_download_audio_ar;
                folder = folderAudioAr;
            } else if (which_file == DownloadSoundFaBtn) {
                view = btn_download_audio_fa;
                folder = folderAudioFa;
            } else {
                view = btn_download_tafsir;
                folder = folderTafsir;
            }
            // Copied into a final local so the Runnable below can read it.
            final int finalWhich_file = which_file;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view.showButtonText();
                    setBackgroundDownloadbtn(view, true);
                    // Only audio downloads reveal the player; a finished Tafsir only changes the
                    // button background.
                    if (finalWhich_file == DownloadSoundArBtn || finalWhich_file == DownloadSoundFaBtn) {
                        showPlayer(true);
                    }
                }
            });

            // Loads the new audio into the shared player and then marks it as downloaded. If
            // prepare throws, the flag stays false, so the next tap starts a new download instead
            // of playing.
            if (which_file == DownloadSoundArBtn) {
                try {
                    setMediaPlayerSettings(filePath);
                    BeforDownloadedAudioAr = true;
                    WhichIsPlaying = DownloadSoundArBtn;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (which_file == DownloadSoundFaBtn) {
                try {
                    setMediaPlayerSettings(filePath);
                    BeforDownloadedAudioFa = true;
                    WhichIsPlaying = DownloadSoundFaBtn;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (which_file == DownloadTafsir) {
                // From now on, a tap on the Tafsir button opens TafsirActivity with the local
                // image.
                BeforDownloadedTafsir = true;
            }


        }

        // Called when there is not enough free space or the download failed; gives the button of
        // the kind asked for back its text.
        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    (WhichDownload == DownloadSoundArBtn ? btn_download_audio_ar
                            : WhichDownload == DownloadSoundFaBtn ? btn_download_audio_fa : btn_download_tafsir).showButtonText();
                }
            });
        }
    };
    PlayPauseDrawable mPlayPauseDrawable;
    /**
     * Keeps the header in step with the row at the top of the list. In page mode the sura comes
     * from that aye and PageID stays 0, so the page number text is left unchanged. In sura mode
     * the sura is fixed and the page is looked up from the aye number.
     */
    private RecyclerView.OnScrollListener onscroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            Log.i("ddddss", "Scroll Changed " + firstVisableItemPos);

            if (firstVisableItemPos != linearLayoutManager.findFirstVisibleItemPosition()) {
                firstVisableItemPos = linearLayoutManager.findFirstVisibleItemPosition();
                int PageID_FirstAye = 0, SureID_FirstAye = 0;
                // The adapter is always an AyeAdapter, set in onCreate, and getPage returns the
                // Page it was built with.
                Page currentpage = ((AyeAdapter) recyclerView.getAdapter()).getPage();
                if (isPageMode) {
                    SureID_FirstAye = currentpage.getAye(firstVisableItemPos).getSureID();
                }

                if (isPageMode == false) {
                    SureID_FirstAye = SureID;
                    int AyeID_FirstAye = currentpage.getAye(firstVisableItemPos).getAyeID();
                    PageID_FirstAye = pagesQuran.getNumPageForAye(AyeID_FirstAye, SureID_FirstAye);
                }
                // Passing 0 for either argument leaves that header field unchanged.
                UpdateSureAndPage(SureID_FirstAye, PageID_FirstAye);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    /**
     * The order of the init calls matters: initializeViews must come first, initializeClasses must
     * run before setFolderPath (which reads downloadManager.pathDownloads) and before the intent
     * is read (which uses pagesQuran), and setReadyMediaPlayer needs the image view and seek bar.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // From API 23 on, write access to external storage must be asked for at runtime; downloads
        // are saved there. The answer to the request is not handled in this activity.
        boolean isMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // do staff with permission
        if (isMarshmallow) {
            if (!PermissonUtils.checkPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissonUtils.REQUEST_WRITE);
            }
        }


        Toast.makeText(this, "here", Toast.LENGTH_LONG).show();
        // Another instance may have left the shared static flag false, so it is reset here before
        // the intent is read.
        isPageMode = true;
        pref = getSharedPreferences("Setting", MODE_PRIVATE);
        SureID = 0;
        // Restores the font size saved by the settings dialog, or 28 when none has been saved.
        fontSize = pref.getInt("SizeFont", 28);
        setTypeface = new setTypeface(this);
        Prefs = new Prefs();
        initializeViews();
        setTypefacesViews();
        setOnclickedViews();
        initializeClasses();
        setFolderPath();
        setReadyMediaPlayer();
        showPlayer(false);

        // A "page" extra opens page mode with the read and cancel controls shown. A "SureMode"
        // extra of true with "SureNumber" opens sura mode. For example, SureMode true and
        // SureNumber 2 give isPageMode false and SureID 2, hide the Tafsir button, and show the page
        // from getNumPageForSure(2).
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("page")) {
                page = b.getInt("page");
                showControl(true);
                isPageMode = true;
                infoPageOnline = pagesQuran.getInfoByPage(page);
                UpdateSureAndPage(infoPageOnline.get("StartSure"), page);
            } else if (b.containsKey("SureMode")) {
                // SureMode false keeps page mode, and page stays 0 because no "page" extra was
                // read.
                isPageMode = !b.getBoolean("SureMode");
                if (b.containsKey("SureNumber")) {
                    SureID = b.getInt("SureNumber");

                    btn_download_tafsir.setVisibility(View.GONE);
                    btn_download_audio_ar.setText(getResources().getString(R.string.btn_sure_sound));
                    showControl(false);
                    UpdateSureAndPage(SureID, pagesQuran.getNumPageForSure(SureID));
                }
            }
        }

        // InfoPage stays null unless a page number above 0 came in the intent.
        HashMap<String, Integer> InfoPage = null;
        if (page > 0)
            InfoPage = infoPageOnline;

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        DataBaseHelper myDbHelper = new DataBaseHelper(getApplicationContext());
        try {
            Page currentPage;
            // The database must be created or opened before it is queried.
            myDbHelper.createDataBase();

            if (isPageMode)
                currentPage = myDbHelper.getQuran(InfoPage);
            else {
                currentPage = myDbHelper.getSure(SureID);
            }
            // Always 0, so the list opens at its first row; scrollToPosition is recorded before
            // the adapter is attached.
            int posFirstAyeOfMySure = 0;

            AyeAdapter ayeAdapter = new AyeAdapter(getApplicationContext(), currentPage);
            recyclerView.scrollToPosition(posFirstAyeOfMySure);
            recyclerView.setAdapter(ayeAdapter);
            recyclerView.addOnScrollListener(onscroll);

            // The custom fast scroller is only attached from Honeycomb on; older versions use the
            // plain scroll bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                RecyclerFastScroller mRecyclerFastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
                mRecyclerFastScroller.attachRecyclerView(recyclerView);
            } else recyclerView.setVerticalScrollBarEnabled(true);

        } catch (SQLException sqle) {
            throw sqle;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Must run after page, SureID and isPageMode have their final values, since the links are
        // built from them.
        getLinks();

        // Marks the kinds whose local file already exists, so their buttons play or open instead
        // of downloading. In sura mode the audio names checked here are surah### ones.
        if (getDirectoryOfPage(page, DownloadSoundArBtn).exists()) {
            BeforDownloadedAudioAr = true;
            setBackgroundDownloadbtn(btn_download_audio_ar, true);

        }
        if (getDirectoryOfPage(page, DownloadSoundFaBtn).exists()) {
            BeforDownloadedAudioFa = true;
            setBackgroundDownloadbtn(btn_download_audio_fa, true);
        }
        if (getDirectoryOfPage(page, DownloadTafsir).exists()) {
            BeforDownloadedTafsir = true;
            setBackgroundDownloadbtn(btn_download_tafsir, true);
        }


        // The player always starts by showing the play icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPlayPauseDrawable.animatePlay();
        } else {
            imageView.setImageResource(R.drawable.play_drawable);
        }

    }

    /**
     * DownloadManager supplies pathDownloads for setFolderPath, and PagesQuran maps between pages,
     * suras and ayes.
     */
    private void initializeClasses() {
        downloadManager = new DownloadManager(this);
        pagesQuran = new PagesQuran();
    }

    /**
     * Sets up the play/pause button and the single MediaPlayer used for all audio. Each new track
     * is loaded into this same player by setMediaPlayerSettings.
     */
    private void setReadyMediaPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int iconSize = 12;
            int color = Color.parseColor("#b2f7f1");
            int colorTo = Color.parseColor("#169f90");
            long animationDuration = 300L;
            // Icon size 12, animating from the light colour to the dark one over 300 ms.
            mPlayPauseDrawable = new PlayPauseDrawable(iconSize, color, colorTo, animationDuration);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setImageDrawable(mPlayPauseDrawable);
        } else {
            imageView.setImageResource(R.drawable.play_drawable);
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        mp = new MediaPlayer();
        // When a track ends, the icon goes back to play.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayPauseDrawable.animatePlay();
            }
        });
        // Toggles playback. On start, the seek bar maximum is set to the track length in
        // milliseconds so that the positions written by UpdateSongTime fit its range.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mp.isPlaying()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mPlayPauseDrawable.animatePause();
                    } else {
                        imageView.setImageResource(R.drawable.pause_drawable);
                    }
                    mp.start();
                    seekBar.setMax(mp.getDuration());
                } else {
                    mp.pause();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mPlayPauseDrawable.animatePlay();
                    } else {
                        imageView.setImageResource(R.drawable.play_drawable);
                    }
                }
            }
        });
    }

    /**
     * One folder for each download kind under the download path. Download writes into these, and
     * getDirectoryOfPage looks in them, so the names must stay the same in all three places.
     */
    private void setFolderPath() {
        folderTafsir = new File(downloadManager.pathDownloads + File.separator +
                "Tafsir");
        folderAudioAr = new File(downloadManager.pathDownloads + File.separator +
                "AudioAr");
        folderAudioFa = new File(downloadManager.pathDownloads + File.separator +
                "AudioFa");
    }

    private void setTypefacesViews() {
        tvPageNumber.setTypeface(setTypeface.getTypefaceIRANSANSMedium());
        tvSureName.setTypeface(setTypeface.getTypefaceIRANSANSMedium());
        setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceAL_QURAN(), R.id.sureText);
    }

    private void setOnclickedViews() {
        btn_download_audio_fa.setOnClickListener(this);
        btn_download_audio_ar.setOnClickListener(this);
        btn_download_tafsir.setOnClickListener(this);
        btn_notif_read.setOnClickListener(this);
        btn_cancel_read.setOnClickListener(this);
        SettingBtn.setOnClickListener(this);

    }

    private void initializeViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tvSureName = (TextView) findViewById(R.id.sureName);
        tvPageNumber = (TextView) findViewById(R.id.pageNumber);
        play_layout = (LinearLayout) findViewById(R.id.play_layout);
        btn_download_audio_fa = (LoadingButton) findViewById(R.id.download_audio_fa);
        btn_download_audio_ar = (LoadingButton) findViewById(R.id.download_audio_ar);
        btn_download_tafsir = (LoadingButton) findViewById(R.id.download_tafsir);
        btn_notif_read = (LoadingButton) findViewById(R.id.notif_read_page);
        btn_cancel_read = (LoadingButton) findViewById(R.id.cancel_page);
        control_page_layout = (LinearLayout) findViewById(R.id.control_page_layout);
        imageView = (ImageView) findViewById(R.id.imageView);
        seekBar = (SeekBar) findViewById(R.id.seekBar2);
        SettingBtn = (ImageView) findViewById(R.id.img_setting);
    }

    /**
     * Builds the links only while at least one of them is null, so once all three are set they are
     * never rebuilt. In sura mode LinkTafsir stays null, so the Ar and Fa links are built again on
     * every call. The number is zero-padded into the URL templates; for example, page 7 becomes
     * "007".
     */
    private void getLinks() {
        if (LinkAudioAr == null || LinkAudioFa == null || LinkTafsir == null) {
            if (isPageMode) {
                LinkAudioAr = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_AR_PAGE), toThreeDigits(page));
                LinkAudioFa = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_FA_PAGE), toThreeDigits(page));
                LinkTafsir = String.format(getResources().getString(R.string.URL_FIXED_TAFSIR_PAGE), toThreeDigits(page));
            } else {
                LinkAudioAr = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_AR_SURE), toThreeDigits(SureID));
                LinkAudioFa = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_FA_SURE), toThreeDigits(SureID));
            }
        }

    }

    //OnClick
    @Override
    public void onClick(View v) {
        // Each download button downloads its file when it is not yet local; otherwise it plays the
        // audio or opens the Tafsir image.
        switch (v.getId()) {
            case R.id.download_audio_ar:
                if (BeforDownloadedAudioAr == false) {
                    getLinks();
                    // The URL is passed to the constructor, so execute needs no arguments.
                    // WhichDownload records which kind was asked for.
                    new Download(LinkAudioAr, "", progressChangeListener).execute();
                    WhichDownload = DownloadSoundArBtn;
                    ((LoadingButton) v).showLoading();
                } else {
                    try {
                        // Tapping the button of the track that is already loaded does nothing, so
                        // playback is not restarted; switching kind loads the other file.
                        if (WhichIsPlaying != DownloadSoundArBtn) {
                            WhichIsPlaying = DownloadSoundArBtn;
                            // Adding "" turns the File into its path string.
                            setMediaPlayerSettings(getDirectoryOfPage(page, DownloadSoundArBtn) + "");
                            showPlayer(true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.download_audio_fa:
                if (BeforDownloadedAudioFa == false) {
                    getLinks();
                    new Download(LinkAudioFa, "", progressChangeListener).execute();
                    WhichDownload = DownloadSoundFaBtn;
                    ((LoadingButton) v).showLoading();

                } else {
                    try {
                        if (WhichIsPlaying != DownloadSoundFaBtn) {
                            WhichIsPlaying = DownloadSoundFaBtn;
                            setMediaPlayerSettings(getDirectoryOfPage(page, DownloadSoundFaBtn) + "");
                            showPlayer(true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.download_tafsir:
                if (BeforDownloadedTafsir == false) {
                    getLinks();
                    new Download(LinkTafsir, "", progressChangeListener).execute();
                    WhichDownload = DownloadTafsir;
                    ((LoadingButton) v).showLoading();

                } else {
                    setBackgroundDownloadbtn((LoadingButton) v, true);
                    goToTafsir(getDirectoryOfPage(page, DownloadTafsir) + "");
                }
                break;

            // The settings dialog is built once and shown again on later taps.
            case R.id.img_setting:
                if (alert == null) {
                    CreateAlert();
                } else alert.show();
                break;

            // The button shows its loading state until the API answer calls showButtonText on it.
            case R.id.cancel_page:
                ((LoadingButton) v).showLoading();
                APIRequestPage(Prefs.getJSONObjectMethods_termination("cancel", QuranActivityTemp.this));

                break;

            case R.id.notif_read_page:
                ((LoadingButton) v).showLoading();

                APIRequestPage(Prefs.getJSONObjectMethods_termination("end", QuranActivityTemp.this));
                break;

        }
    }

    /**
     * Only user drags move the player. Updates from UpdateSongTime arrive with fromUser false, so
     * they don't seek back into the player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mp.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //APi Requesting
    private void APIRequestPage(String JSON) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.wait));


        AsyncHttpClient client = new AsyncHttpClient();
        // Ten second timeout, in milliseconds.
        client.setTimeout(10000);
        client.get("http://quranapp.example/QuranBot/api.php?params=" + JSON
                , new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        // A status of "ok" with answer.page_number is handled by the method name,
                        // "error" restores the button and shows the message for answer.code, and
                        // any other status shows a generic toast. If a key is missing, getString
                        // throws JSONException, which is caught below and only logged.
                        try {
                            if (response.getString("status") != null) {
                                if (response.getString("status").equals("ok")) {
                                    if (response.getJSONObject("answer").get("page_number") != null) {
                                        String methodname = response.getString("method");
                                        int page_number = Integer.parseInt(response.getJSONObject("answer").get("page_number").toString());
                                        // "end" and "cancel" both set the stored last requested
                                        // page to 0 and hide the read controls.
                                        if (methodname.equals("end")) {
                                            Prefs.setLastRequestPage(QuranActivityTemp.this, 0);
                                            Toast.makeText(QuranActivityTemp.this,
                                                    String.format(getResources().getString(R.string.terminate_page), page_number + ""), Toast.LENGTH_LONG).show();
                                            btn_notif_read.showButtonText();
                                            showControl(false);
                                        } else if (methodname.equals("cancel")) {
                                            Prefs.setLastRequestPage(QuranActivityTemp.this, 0);
                                            Toast.makeText(QuranActivityTemp.this,
                                                    String.format(getResources().getString(R.string.msg_cancel_page), page_number + ""), Toast.LENGTH_LONG).show();
                                            btn_cancel_read.showButtonText();
                                            showControl(false);
                                        } else if (methodname.equals("info")) {
                                            LinkAudioAr = response.getJSONObject("answer").getString("audio_ar");
                                            LinkAudioFa = response.getJSONObject("answer").getString("audio_fa");
                                            LinkTafsir = response.getJSONObject("answer").getString("picture_tafsir");
                                            if (WhichDownload == DownloadTafsir) {
                                                new Download(LinkTafsir, "", progressChangeListener).execute();
                                            } else if (WhichDownload == DownloadSoundArBtn) {
                                                new Download(LinkAudioAr, "", progressChangeListener).execute();
                                            } else if (WhichDownload == DownloadSoundFaBtn) {
                                                new Download(LinkAudioFa, "", progressChangeListener).execute();
                                            }
                                        } else {
                                            // Any other method stores the returned page, but only
                                            // when it is above 0.
                                            if (page_number > 0)
                                                Prefs.setLastRequestPage(QuranActivityTemp.this, page_number);
                                        }
                                    } else
                                        Toast.makeText(QuranActivityTemp.this, "page_number Is null", Toast.LENGTH_SHORT).show();
                                } else if (response.getString("status").equals("error")) {
                                    String methodname = response.getString("method");
                                    if (methodname.equals("end")) {
                                        btn_notif_read.showButtonText();
                                    } else if (methodname.equals("cancel")) {
                                        btn_cancel_read.showButtonText();
                                    }
                                    // Maps the error code to a text through Prefs; a null result
                                    // shows no toast.
                                    int codeError = response.getJSONObject("answer").getInt("code");
                                    String msg = Prefs.getDescForCodeError(codeError, QuranActivityTemp.this);
                                    if (msg != null)
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();


                                } else
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_is_error), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_null), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("errorcatch", "Error is " + e.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();
                    }

                    // All three failure overloads end in the private onFailure, so every kind of
                    // error body gives the same toast, gives the buttons back and dismisses the
                    // spinner.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        onFailure();
                    }


                    @Override
                    public void onCancel() {
                        super.onCancel();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }

                    private void onFailure() {
                        Toast.makeText(getApplicationContext(), getString(R.string.faild_api), Toast.LENGTH_LONG).show();
                        btn_notif_read.showButtonText();
                        btn_cancel_read.showButtonText();
                        progressDialog.dismiss();
                    }
                }
        );

    }

    /**
     * Values of 0 or less leave that header field unchanged. SureID counts from 1, so it indexes
     * SureNameCode and the typeface table at SureID - 1; for example, SureID 1 uses entry 0.
     */
    public void UpdateSureAndPage(int SureID, int PageID) {
        if (PageID > 0) {
            // Puts angle quotation marks around the page number.
            tvPageNumber.setText("\u00ab" + PageID + "\u00bb");
        }

        if (SureID > 0) {
            tvSureName.setTypeface(setTypeface.getTypefaceMcsSwerAlQuran(this, Prefs.getSureNameTypeFaceNumber(SureID - 1)));
            tvSureName.setText(Prefs.SureNameCode[SureID - 1]);
        }
    }

    /**
     * Zero-pads to three digits: 5 gives "005", 42 gives "042" and 604 gives "604". Values of 1000
     * or more return "000".
     */
    private String toThreeDigits(int page) {
        String newStr = "000";
        if (page < 10)
            newStr = "00" + page;
        else if (page < 100)
            newStr = "0" + page;
        else if (page < 1000)
            newStr = page + "";
        return newStr;
    }

    /**
     * The selected background marks a button whose file is already local.
     */
    private void setBackgroundDownloadbtn(LoadingButton loadingButton, boolean selected) {
        if (selected) {
            loadingButton.setBackgroundResource(R.drawable.bg_button_downloads_selected);
        } else
            loadingButton.setBackgroundResource(R.drawable.bg_btn_download_quran);
    }

    /**
     * Builds the expected local file, Page### (surah### for audio in sura mode) with .mp3 for
     * the audio codes or .jpg for DownloadTafsir, in the folder for that kind; any other code
     * returns null.
     * Download names its file after the last URL segment, so this check only finds a file whose
     * URL ends in that same name.
     */
    private File getDirectoryOfPage(int page, int button_number) {
        File file = null;
        String audioName = isPageMode ? "Page" + toThreeDigits(page) : "surah" + toThreeDigits(SureID);
        if (button_number == DownloadSoundArBtn) {
            file = new File(folderAudioAr + File.separator + audioName + ".mp3");
        } else if (button_number == DownloadSoundFaBtn) {
            file = new File(folderAudioFa + File.separator + audioName + ".mp3");
        } else if (button_number == DownloadTafsir) {
            file = new File(folderTafsir + File.separator + "Page" + toThreeDigits(page) + ".jpg");
        }
        return file;
    }

    /**
     * Downloads one URL into the folder for its kind and reports each chunk and the end of the
     * download to the listener given to it.
     */
    class Download extends AsyncTask<String, Void, String> {
        private String url;
        private String fileName;
        private File path;
        private ProgressChangeListener progressChangeListener;

        /**
         * Works out the target folder with the same URL rule as the listener, so a URL matching
         * neither pattern goes to the AudioFa folder.
         */
        public Download(String url, String fileName, ProgressChangeListener progressChangeListener) {
            this.progressChangeListener = progressChangeListener;
            this.url = url;
            this.fileName = fileName;
            int which_file;
            if (url.contains("/Ar") && url.contains("mp3"))
                which_file = DownloadSoundArBtn;
            else
            if (url.contains("Tafsir") && url.contains("jpg"))
                which_file = DownloadTafsir;
            else which_file = DownloadSoundFaBtn;

            Toast.makeText(QuranActivityTemp.this, getResources().getString(R.string.finished_download), Toast.LENGTH_SHORT).show();
            if (which_file == DownloadSoundArBtn) {
                path = folderAudioAr;
            } else if (which_file == DownloadSoundFaBtn) {
                path = folderAudioFa;
            } else
                path = folderTafsir;


        }

        @Override
        /**
         * Downloading file in background thread
         * */
        protected String doInBackground(String... f_url) {
            StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double MB_Available = (stat_fs.getAvailableBlocks() * (double) stat_fs.getBlockSize()) / (1024 * 1024);
            Log.d("MB", "" + MB_Available);
            try {


                // Makes sure the KhatmGhoran folder exists; the file itself is written under path,
                // the folder chosen in the constructor.
                String PATH = Environment.getExternalStorageDirectory() + "/KhatmGhoran";
                File folder = new File(PATH);
                if (folder.exists() && folder.isDirectory()) {
                } else
                    folder.mkdir();

                Log.d("CURRENT PATH", folder.getPath());


                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                int FileSize = connection.getContentLength() / (1024 * 1024);
                Log.d("FILESIZE", "" + FileSize);
                if (MB_Available > FileSize) {

                    // The file name is taken from the part of the URL after the last "/".
                    String fileName = this.url.substring(this.url.lastIndexOf("/") + 1);
                    File file = new File(path + File.separator + fileName);
                    // Creates the folder for this kind if it doesn't exist yet.
                    file.getParentFile().mkdirs();
                    // createNewFile returns false when the file already exists; the stream below
                    // overwrites it in either case.
                    if (!file.createNewFile())
                        showToast("Could not create file");


                    FileOutputStream output = new FileOutputStream(file);
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    int totalLen = 0;
                    // read returns -1 at the end of the stream, which ends the loop. The listener
                    // gets the running byte total after each chunk of up to 1024 bytes.
                    while ((len1 = in.read(buffer)) > 0) {
                        output.write(buffer, 0, len1);
                        totalLen = totalLen + len1;
                        progressChangeListener.onProgressChange(this.url, connection.getContentLength(), totalLen);
                    }

                    final String filePath = file.getPath();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mp is null once this screen is destroyed; the file is in place anyway.
                            if (mp != null)
                                progressChangeListener.onFinish(Download.this.url, filePath);
                        }
                    });

                    output.close();
                    in.close();
                    connection.disconnect();

                } else {
                    showToast(getApplicationContext().getString(R.string.no_space_disk));
                    connection.disconnect();
                    progressChangeListener.onCancel();
                }


            } catch (Exception e) {
                Log.d("Downloader", "" + e.getMessage());
                showToast(getString(R.string.faild_api));
                progressChangeListener.onCancel();
            }
            return null;
        }

        /**
         * Shows a long toast on the UI thread, since doInBackground has no looper.
         */
        private void showToast(final String text) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Formats downloaded and total megabytes to one decimal, with the same separator swap as
         * the listener, and sets the text on the UI thread.
         */
        private void setLoading(final LoadingButton view, final float downloadedMB, final float totalMB) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String strDownloadedMB = String.format("%.1f", downloadedMB);
                    String strTotalSizeMB = String.format("%.1f", totalMB);
                    view.setLoadingText(strDownloadedMB.replace("\u066b", ".") + "/" + strTotalSizeMB.replace("\u066b", ".") + " MB");
                }
            });
        }

    }

    /**
     * Switches the shared player to a new file: it shows the play icon if audio was playing,
     * resets the player, sets the source and prepares synchronously. It then starts the
     * once-a-second seek bar updates. An IOException goes to the caller, which logs it.
     */
    private void setMediaPlayerSettings(String path) throws IOException {
        if (mp.isPlaying()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mPlayPauseDrawable.animatePlay();
            } else
                imageView.setImageResource(R.drawable.play_drawable);
        }
        mp.pause();
        mp.reset();
        mp.setDataSource(this, Uri.parse(path));
        mp.prepare();

        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 1000);

    }

    private void showPlayer(boolean show) {
        if (show) play_layout.setVisibility(View.VISIBLE);
        else play_layout.setVisibility(View.GONE);
    }

    /**
     * True while the player panel is visible.
     */
    private boolean isShowigPlayer() {
        if (play_layout.getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    private void showControl(boolean isShow) {
        if (isShow) control_page_layout.setVisibility(View.VISIBLE);
        else control_page_layout.setVisibility(View.GONE);
    }

    /**
     * Opens TafsirActivity and passes the local image path in the "path" extra.
     */
    private void goToTafsir(String path) {
        Intent intent = new Intent(this, TafsirActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);
    }

    /**
     * Stops and resets the player before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        mp.pause();
        mp.reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        myHandler.removeCallbacks(UpdateSongTime);
        mp.release();
        mp = null;
        super.onDestroy();
    }

    /**
     * Builds the settings dialog. Its views are looked up only after show, once the inflated
     * layout is attached. Font size and the displayAye flag are saved as soon as they change, and
     * notifyDataSetChanged rebinds every row.
     */
    private void CreateAlert() {
        View v = getLayoutInflater().inflate(R.layout.alert_setting, null);
        setTypeface.setAllTextViewInView(this, setTypeface.getTypefaceIRANSANSRegular(), v);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        // Closing the dialog saves the current fontSize again.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences("Setting", MODE_PRIVATE);
                pref.edit().putInt("SizeFont", fontSize).commit();
            }
        });
        alert = builder.create();
        alert.show();

        tvSize = (TextView) v.findViewById(R.id.sizeTv);
        imZoom = (ImageView) v.findViewById(R.id.zoom);
        imUnZoom = (ImageView) v.findViewById(R.id.unzoom);
        switchDisAye = (SwitchCompat) v.findViewById(R.id.switch1);
        // A size above 0 shows its number; otherwise a prompt text is shown.
        if (fontSize > 0)
            tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
        else
            tvSize.setText(getResources().getString(R.string.size_font_select));

        // The displayAye flag defaults to true when it has not been stored.
        switchDisAye.setChecked(pref.getBoolean("displayAye", true));
        switchDisAye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.edit().putBoolean("displayAye", true).commit();
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    pref.edit().putBoolean("displayAye", false).commit();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

            }
        });
        // Each tap changes the size by 2 points; for example, 28 becomes 30, and Unzoom takes it
        // back to 28.
        imZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize = fontSize + 2;
                pref.edit().putInt("SizeFont", fontSize).commit();

                tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        imUnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSize = fontSize - 2;
                pref.edit().putInt("SizeFont", fontSize).commit();

                tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

    }
}
