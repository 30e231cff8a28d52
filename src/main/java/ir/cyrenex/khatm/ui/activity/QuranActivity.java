/*
 * Shows the verses of one page or one surah from a local database in a RecyclerView, and keeps the
 * header's surah name and page number in step with scrolling. It also offers three downloads for
 * the shown page or surah: Ar audio, Fa audio and a tafsir image. DownloadManager reports progress
 * to one shared status listener, which updates the matching LoadingButton, moves finished files
 * into their folder and loads audio into the single MediaPlayer. The `flag` field lets only one
 * download start at a time. Two control buttons send "end" or "cancel" requests to a JSON API, and
 * a settings dialog stores font, size and verse-display choices in the "Setting" preferences.
 */
package ir.cyrenex.khatm.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.widget.LoadingButton;
import ir.cyrenex.khatm.ui.widget.PlayPauseDrawable;
import ir.cyrenex.khatm.ui.widget.RecyclerFastScroller;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class QuranActivity extends AppCompatActivity implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * True when the list holds one page and false when it holds one surah. Being static, it is
     * shared across instances, so onCreate resets it to true before reading the extras.
     */
    public static boolean isPageMode = true;
    RecyclerView recyclerView;
    TextView tvSureName, tvPageNumber, tvSize;
    ImageView SettingBtn, imZoom, imUnZoom;
    LinearLayout play_layout, control_page_layout;
    /**
     * Built lazily by getLinks from URL templates, or replaced by the links in an "info" API
     * answer.
     */
    String LinkAudioAr,LinkTafsir,LinkAudioFa;
    int SureNumber;
    /**
     * Set when the target file already exists or has finished downloading. A set flag makes the
     * matching button play or open the file instead of downloading it.
     */
    boolean BeforDownloadedAudioAr, BeforDownloadedAudioFa, BeforDownloadedTafsir;
    PlayPauseDrawable mPlayPauseDrawable;
    Prefs Prefs;
    DownloadManager downloadManager;
    /**
     * WhichIsPlaying records which audio (code 1 or 2) is loaded into mp, so a second tap does not
     * reload it. WhichDownload records the last requested download type for the "info" API answer.
     * fontSize starts at 28 until preferences are read.
     */
    int WhichIsPlaying, WhichDownload, fontSize = 28;
    /**
     * SureID stays 0 unless a surah is passed in. page stays 0 when the screen is opened by surah.
     */
    int SureID = 0, page;
    /**
     * Codes 1 to 3 identify a download kind; they are matched from URLs and passed to
     * getDirectoryOfPage.
     */
    final int DownloadSoundArBtn = 1;
    final int DownloadSoundFaBtn = 2;
    final int DownloadTafsir = 3;
    /**
     * Folders under downloadManager.pathDownloads where finished files are moved and later looked
     * up.
     */
    File folderTafsir, folderAudioAr, folderAudioFa;
    PagesQuran pagesQuran;
    AlertDialog alert;
    /**
     * Page info from pagesQuran.getInfoByPage; its "StartSure" entry seeds the header, and the map
     * is handed to the database query.
     */
    HashMap<String, Integer> infoPageOnline;
    LinearLayoutManager linearLayoutManager;
    /**
     * Last first-visible adapter position, so onScrolled only refreshes the header when the top
     * verse changes.
     */
    int firstVisableItemPos;
    MediaPlayer mp;
    SeekBar seekBar;
    ImageView imageView;
    LoadingButton btn_download_audio_fa, btn_download_audio_ar,
            btn_download_tafsir, btn_notif_read, btn_cancel_read;
    setTypeface setTypeface;
    /**
     * True while no download is in progress. It is cleared when a download button starts one and
     * again on Prepared, and set back on Completed or Failed.
     */
    boolean flag = true;
    SharedPreferences pref;
    SwitchCompat switchDisAye;
    /**
     * Single listener for every download. It works out which button a download belongs to from
     * substrings of its URL, because the same callbacks serve all three kinds.
     */
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {
        @Override
        public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        }

        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            // Marks a download as running even when it was started by the "info" API answer rather
            // than by a button click.
            flag = false;
        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
            LoadingButton loadingButtonPage;
            // URLs containing "/Ar" and "mp3" map to the Ar audio button, and URLs containing
            // "Tafsir" and "jpg" map to the tafsir button. Every other URL falls through to the Fa
            // audio button.
            String url = downloadFileInfo.getUrl();
            int DownBtn;
            if (url.contains("/Ar") && url.contains("mp3")) {
                DownBtn = DownloadSoundArBtn;

            } else if (url.contains("Tafsir") && url.contains("jpg")) {
                DownBtn = DownloadTafsir;

            } else {
                DownBtn = DownloadSoundFaBtn;

            }

            loadingButtonPage = null;

            if (DownBtn == DownloadSoundArBtn) {
                loadingButtonPage = btn_download_audio_ar;
            } else if (DownBtn == DownloadSoundFaBtn) {
                loadingButtonPage = btn_download_audio_fa;
            } else if (DownBtn == DownloadTafsir) {
                loadingButtonPage = btn_download_tafsir;
            }
            // Switches the button into its in-progress look before the size text is written.
            loadingButtonPage.setAnimationInDirection(0);
            // Converts bytes to MiB; for example, 1572864 bytes / 1048576 gives 1.5.
            float downloadedMB = downloadFileInfo.getDownloadedSizeLong() / (1024f*1024f);
            float TotalSizeMB = downloadFileInfo.getFileSizeLong() / (1024f*1024f);
            // Formats to one decimal with the default locale, which may use a non-dot decimal
            // separator.
            String strDownloadedMB = String.format("%.1f", downloadedMB);
            String strTotalSizeMB = String.format("%.1f", TotalSizeMB);

            // Normalises the separator to a dot so the text reads like "1.5/3.2 MB".
            loadingButtonPage.setLoadingText(strDownloadedMB.replace("٫",".") + "/" + strTotalSizeMB.replace("٫",".") + " MB");
            Log.i("LogDownlading", "downloadedMB: " + downloadedMB + "  TotalSizeMB: " + TotalSizeMB + " strTotalSizeMB:" + strTotalSizeMB + " strDownloadedMB:" + strDownloadedMB);
        }

        @Override
        public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // On completion it picks the same button as above, plus the folder the file belongs
            // in.
            LoadingButton loadingButtonPage;
            File folder = null;
            String url = downloadFileInfo.getUrl();
            int DownBtn;
            if (url.contains("/Ar") && url.contains("mp3")) {
                DownBtn = DownloadSoundArBtn;

            } else if (url.contains("Tafsir") && url.contains("jpg")) {
                DownBtn = DownloadTafsir;

            } else {
                DownBtn = DownloadSoundFaBtn;

            }
            loadingButtonPage = null;

            if (DownBtn == DownloadSoundArBtn) {
                loadingButtonPage = btn_download_audio_ar;
                folder = folderAudioAr;
            } else if (DownBtn == DownloadSoundFaBtn) {
                loadingButtonPage = btn_download_audio_fa;
                folder = folderAudioFa;
            } else if (DownBtn == DownloadTafsir) {
                loadingButtonPage = btn_download_tafsir;
                folder = folderTafsir;
            }

            // Another reader's download, or one that outlives this screen
            // (mp is null then), only lands in its folder
            if (mp != null && url.endsWith(getDirectoryOfPage(page, DownBtn).getName())) {
                // Restores the button label and marks the button as downloaded.
                loadingButtonPage.showButtonText();
                setBackgroundDownloadbtn(loadingButtonPage, true);

                // Reveals the player bar only for the two audio kinds.
                if (DownBtn == DownloadSoundArBtn || DownBtn == DownloadSoundFaBtn) {
                    showPlayer(true);
                }
                if (DownBtn == DownloadSoundArBtn) {
                    try {
                        // Loads and prepares the file without starting it; playback begins when
                        // the user taps the play image.
                        setMediaPlayerSettings(downloadFileInfo.getFilePath());
                        BeforDownloadedAudioAr = true;
                        WhichIsPlaying = DownloadSoundArBtn;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (DownBtn == DownloadSoundFaBtn) {
                    try {
                        setMediaPlayerSettings(downloadFileInfo.getFilePath());
                        BeforDownloadedAudioFa = true;
                        WhichIsPlaying = DownloadSoundFaBtn;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                else if(DownBtn==DownloadTafsir)
                {
                    // The tafsir image is only marked as downloaded here; it opens on the next tap
                    // of its button.
                    downloadFileInfo.getFilePath();
                    BeforDownloadedTafsir=true;
                }
            }
            // Creates the target folder on first use so the move below has a destination.
            if (!folder.exists()) {
                folder.mkdir();
            }
            // Runs whether or not the UI branch above ran, so every finished file ends up in its
            // kind's folder. It is looked up there later through getDirectoryOfPage.
            downloadManager.MoveDownloadingFileTO(downloadFileInfo.getUrl(), folder.getPath());
            // Reopens the single download slot for the next request.
            flag = true;
        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            // Restores the label of the button the URL maps to, using the same substring rules as
            // above. It then shows a toast for four known failure types; any other type fails
            // silently apart from the label.
            String failType = failReason.getType();
            if (url.contains("/Ar") && url.contains("mp3")) {

                btn_download_audio_ar.showButtonText();
            } else if (url.contains("Tafsir")&& url.contains("jpg")) {
                btn_download_tafsir.showButtonText();
            } else {

                btn_download_audio_fa.showButtonText();
            }

            if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failType)) {
                Toast.makeText(QuranActivity.this, getResources().getString(R.string.error_url_illegal), Toast.LENGTH_LONG).show();
                // the url of file is illegal, can't download
            } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failType)) {
                // storage space is full, can't write to local storage
                Toast.makeText(QuranActivity.this, getResources().getString(R.string.error_storage_state_full), Toast.LENGTH_LONG).show();

            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failType)) {
                // can't access the network
                Toast.makeText(QuranActivity.this, getResources().getString(R.string.error_checked_internet), Toast.LENGTH_LONG).show();
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failType)) {
                // network connect time out
                Toast.makeText(QuranActivity.this, getResources().getString(R.string.error_checked_internet), Toast.LENGTH_LONG).show();
            }
            // Releases the download slot so another download can start after a failure.
            flag = true;

        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set-up order matters: views must be found before typefaces and listeners are attached.
        // initializeClasses must run before setFolderPath, because the folders are built from
        // downloadManager.pathDownloads.
        setContentView(R.layout.activity_home);
        // Resets the static mode, because a previous instance may have left it false.
        isPageMode = true;
        pref = getSharedPreferences("Setting", MODE_PRIVATE);
        SureID = 0;
        // Restores the saved verse font size; it defaults to 28.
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
        Bundle bundle = getIntent().getExtras();
        // A "page" extra opens page mode with the page controls shown. A "SureMode" extra sets
        // isPageMode to its negation. Only when "SureNumber" is also present does surah mode load
        // a surah, hide the tafsir button and relabel the Ar button.
        if (bundle != null) {
            if (bundle.containsKey("page")) {
                page = bundle.getInt("page");
                showControl(true);
                isPageMode = true;
                // Looks up the page's info so the header can show the surah the page starts with.
                infoPageOnline = pagesQuran.getInfoByPage(page);
                UpdateSureAndPage(infoPageOnline.get("StartSure"), page);

            } else if (bundle.containsKey("SureMode")) {
                isPageMode = !bundle.getBoolean("SureMode");
                if (bundle.containsKey("SureNumber")) {

                    SureID = bundle.getInt("SureNumber");
                    btn_download_tafsir.setVisibility(View.GONE);
                    btn_download_audio_ar.setText(getResources().getString(R.string.btn_sure_sound));
                    showControl(false);
                    // Shows the page on which the given surah begins.
                    UpdateSureAndPage(SureID, pagesQuran.getNumPageForSure(SureID));
                }
            }
        }
        // Stays null unless a positive page came in; that null is what getQuran receives
        // otherwise.
        HashMap<String, Integer> InfoPage = null;
        if (page > 0) {
            InfoPage = infoPageOnline;
        }
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
// فراخوانی کلاس هلپر
        Page currentpage;
        // The database is prepared with createDataBase before any query, so the first query has a
        // database to read.
        DataBaseHelper myDbHelper = new DataBaseHelper(getApplicationContext());
        try {
            myDbHelper.createDataBase();
            if (isPageMode) {
                currentpage = myDbHelper.getQuran(InfoPage);
            } else {
                currentpage = myDbHelper.getSure(SureID);
            }
            // Position 0 is requested before the adapter is set, so the list starts at its first
            // verse.
            int posFirstAyeOfMySure = 0;
            AyeAdapter ayeAdapter = new AyeAdapter(getApplicationContext(), currentpage);
            recyclerView.scrollToPosition(posFirstAyeOfMySure);
            recyclerView.setAdapter(ayeAdapter);
            // Keeps the header in step with scrolling; see onscroll.
            recyclerView.addOnScrollListener(onscroll);
            // The fast scroller is attached only on HONEYCOMB and newer; older versions fall back
            // to the plain scroll bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                RecyclerFastScroller mRecyclerFastScroller = (RecyclerFastScroller) findViewById(R.id.fast_scroller);
                mRecyclerFastScroller.attachRecyclerView(recyclerView);
            } else {
                recyclerView.setVerticalScrollBarEnabled(true);
            }
        } catch (SQLException sqle) {
            // SQLException is rethrown and ends onCreate, while an IOException is only logged,
            // which leaves the list without an adapter.
            throw sqle;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Builds the download URLs, then checks for files already on disk so their buttons act as
        // play or open instead of download.
        getLinks();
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
        imageView.setImageResource(R.drawable.play_drawable);
    }

    private void initializeClasses() {
        // Registers the shared status listener right away, so callbacks from downloads started
        // later reach this screen.
        downloadManager = new DownloadManager(this);
        pagesQuran = new PagesQuran();
        downloadManager.SetRegisterDownloadStatus(mOnFileDownloadStatusListener);
    }

    private void setReadyMediaPlayer() {
        // Creates the one MediaPlayer reused for both audio kinds. The completion listener
        // restores the play icon, and the image toggles between play and pause.
        imageView.setImageResource(R.drawable.play_drawable);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                imageView.setImageResource(R.drawable.play_drawable);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mp.isPlaying() == false) {
                    imageView.setImageResource(R.drawable.pause_drawable);
                    mp.start();
                    // The seek bar range is set to the duration in milliseconds, so its progress
                    // matches getCurrentPosition in UpdateSongTime.
                    seekBar.setMax(mp.getDuration());
                } else {
                    mp.pause();
                    imageView.setImageResource(R.drawable.play_drawable);
                }
            }
        });

    }

    private void setFolderPath() {
        // Audio and tafsir files live in separate subfolders of the download path.
        folderTafsir = new File(downloadManager.pathDownloads + File.separator + "Tafsir");
        folderAudioAr = new File(downloadManager.pathDownloads + File.separator + "AudioAr");
        folderAudioFa = new File(downloadManager.pathDownloads + File.separator + "AudioFa");
    }

    private void setTypefacesViews() {

        // The header uses one typeface, and the view with id sureText gets another.
        tvPageNumber.setTypeface(setTypeface.getTypefaceIRANSANSMedium());
        tvSureName.setTypeface(setTypeface.getTypefaceIRANSANSMedium());
        setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceAL_QURAN(),
                R.id.sureText);

    }

    private void setOnclickedViews() {

        // Every download, control and settings button routes into this activity's onClick.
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
     * Updates the header whenever the first visible verse changes.
     */
    private RecyclerView.OnScrollListener onscroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            Log.i("ddddss", "Scroll Changed " + firstVisableItemPos);
            int PageID, SureID;
            // Scrolls within the same top verse are ignored.
            if (firstVisableItemPos != linearLayoutManager.findFirstVisibleItemPosition()) {
                firstVisableItemPos = linearLayoutManager.findFirstVisibleItemPosition();
                PageID = 0;
                SureID = 0;
                Page page;
                AyeAdapter ayeAdapter = (AyeAdapter) recyclerView.getAdapter();
                page = ayeAdapter.getPage();
                // In page mode only the surah is taken from the top verse. PageID stays 0, so
                // UpdateSureAndPage leaves the page number as it was.
                if (isPageMode) {
                    SureID = page.getAye(firstVisableItemPos).getSureID();
                }

                // In surah mode the surah is fixed, and the page is looked up from the top verse's
                // number; for example, the verse at position 10 gives
                // pagesQuran.getNumPageForAye(its AyeID, SureID).
                if (!isPageMode) {

                    SureID = QuranActivity.this.SureID;
                    int AyeID = page.getAye(firstVisableItemPos).getAyeID();
                    PageID = pagesQuran.getNumPageForAye(AyeID, SureID);
                }

                UpdateSureAndPage(SureID, PageID);

            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

    };

    private void getLinks() {
        // Builds links only while one is still null. Page mode fills all three from the page
        // number; for example, page 5 becomes "005" in each template. Surah mode fills only the
        // two audio links from SureID, so LinkTafsir stays null there.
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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.download_audio_ar:
                if (!BeforDownloadedAudioAr) {
                    if (flag) {
                        flag = false;
                        getLinks();
                        downloadManager.StartDownloadByURL(LinkAudioAr);
                        WhichDownload = DownloadSoundArBtn;
                        ((LoadingButton) v).showLoading();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.multiple_download_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        // Reloads the player only when the other audio is loaded, so a repeated
                        // tap keeps the current position.
                        if (WhichIsPlaying != DownloadSoundArBtn) {
                            WhichIsPlaying = DownloadSoundArBtn;
                            // Converts the File to its path string for Uri.parse.
                            setMediaPlayerSettings(getDirectoryOfPage(page, DownloadSoundArBtn) + "");
                            showPlayer(true);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.download_audio_fa:
                if (!BeforDownloadedAudioFa) {
                    if (flag) {

                        flag = false;
                        getLinks();
                        downloadManager.StartDownloadByURL(LinkAudioFa);
                        WhichDownload = DownloadSoundFaBtn;
                        ((LoadingButton) v).showLoading();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.multiple_download_error), Toast.LENGTH_LONG).show();
                    }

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
                if (!BeforDownloadedTafsir) {
                    if (flag) {
                        flag = false;
                        getLinks();
                        downloadManager.StartDownloadByURL(LinkTafsir);
                        WhichDownload = DownloadTafsir;
                        ((LoadingButton) v).showLoading();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.multiple_download_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Highlights the button and opens the downloaded tafsir image in
                    // TafsirActivity.
                    setBackgroundDownloadbtn((LoadingButton) v, true);
                    goToTafsir(getDirectoryOfPage(page, DownloadTafsir) + "");
                }
                break;
            case R.id.img_setting:
                // The settings dialog is built and shown on the first tap only; later taps just
                // re-show the same dialog.
                if (alert == null) {
                    CreateAlert();
                } else {
                    alert.show();
                }
                break;
            case R.id.cancel_page:
                ((LoadingButton) v).showLoading();
                // Prefs builds the JSON for the "cancel" method; the server's answer is handled in
                // APIRequestPage.
                String JsonMethodCancel = Prefs.getJSONObjectMethods_termination("cancel", QuranActivity.this);
                APIRequestPage(JsonMethodCancel);
                break;
            case R.id.notif_read_page:
                ((LoadingButton) v).showLoading();
                // Same flow as cancel, using the "end" method.
                String JsonMethodEnd = Prefs.getJSONObjectMethods_termination("end", QuranActivity.this);
                APIRequestPage(JsonMethodEnd);
                break;


        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the audio. UpdateSongTime's own setProgress calls arrive with
        // fromUser false, so they do not seek back into the player.
        if (fromUser) {
            mp.seekTo(progress);
        }
    }

    private void APIRequestPage(final String JSON) {
        // Sends the JSON as a query parameter in a GET request with a 10000 ms timeout. A
        // non-cancelable spinner dialog is shown from onStart until the request finishes, is
        // cancelled or fails. The answer's "method" field decides the action: finish or cancel the
        // page, refresh the download links, or store a page number.
        final ProgressDialog progressDialog = new ProgressDialog(QuranActivity.this);
        int TIMEOUT = 10000;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.wait));
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(TIMEOUT);
        client.get("http://api.example/bot/api.php?params=" + JSON,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            String status;
                            if (response.getString("status") != null) {
                                status = response.getString("status");
                                // On "ok", "end" and "cancel" both reset the stored last requested
                                // page to 0, report the page number, restore their button and hide
                                // the page controls.
                                if (status.equals("ok")) {
                                    //بخوانیم page_number ر
                                    if (response.getJSONObject("answer").get("page_number") != null) {
                                        String methodname = response.getString("method");
                                        int page_number = Integer
                                                .parseInt(response.getJSONObject("answer")
                                                        .get("page_number").toString());

                                        if (methodname.equals("end")) {

                                            Prefs.setLastRequestPage(QuranActivity.this, 0);
                                            Toast.makeText(
                                                    QuranActivity.this,
                                                    String.format(getResources().getString(R.string.terminate_page),"" + page_number),
                                                    Toast.LENGTH_LONG).show();
                                            btn_notif_read.showButtonText();
                                            showControl(false);
                                        } else if (methodname.equals("cancel")) {

                                            Prefs.setLastRequestPage(QuranActivity.this, 0);
                                            Toast.makeText(QuranActivity.this,  String.format(getResources().getString(R.string.msg_cancel_page), "" + page_number),
                                                    Toast.LENGTH_LONG).show();
                                            btn_cancel_read.showButtonText();
                                            showControl(false);
                                        } else if (methodname.equals("info")) {


                                            // An "info" answer replaces all three links and
                                            // immediately downloads the kind last chosen in
                                            // WhichDownload.
                                            LinkAudioAr = response.getJSONObject("answer").getString("audio_ar");
                                            LinkAudioFa = response.getJSONObject("answer").getString("audio_fa");
                                            LinkTafsir = response.getJSONObject("answer").getString("picture_tafsir");

                                            //در ضمن برای دانلود فایل ها
                                            if (WhichDownload == DownloadTafsir) {
                                                downloadManager.StartDownloadByURL(LinkTafsir);
                                            } else if (WhichDownload == DownloadSoundArBtn) {
                                                downloadManager.StartDownloadByURL(LinkAudioAr);
                                            } else if (WhichDownload == DownloadSoundFaBtn) {
                                                downloadManager.StartDownloadByURL(LinkAudioFa);
                                            }


                                        } else if (page_number > 0) {
                                            // Any other method with a positive page number stores
                                            // that number as the last requested page.
                                            Prefs.setLastRequestPage(QuranActivity.this, page_number);

                                        }

                                    } else
                                        Toast.makeText(QuranActivity.this, "page_number Is null", Toast.LENGTH_SHORT).show();
                                } else if (response.getString("status").equals("error")) {
                                    // On "error", the button named by the method is restored, and
                                    // the numeric code is turned into a message by Prefs; a null
                                    // message shows nothing.
                                    String methodname = response.getString("method");
                                    if (methodname.equals("end")) {
                                        btn_notif_read.showButtonText();
                                    } else if (methodname.equals("cancel")) {
                                        btn_cancel_read.showButtonText();
                                    }
                                    int codeError = response.getJSONObject("answer").getInt("code");
                                    String msg = Prefs.getDescForCodeError(codeError, QuranActivity.this);

                                    if (msg != null) {
                                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                                    }

                                } else {
                                    // Any status other than "ok" or "error" shows a generic error
                                    // toast.
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_is_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_null), Toast.LENGTH_LONG).show();
                            }


                        } catch (JSONException e) {
                            // A missing or mistyped field only logs, so the pressed button keeps
                            // its loading look.
                            e.printStackTrace();
                            Log.i("errorcatch", "Error is " + e.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        progressDialog.show();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                        // All three failure overloads funnel into the private onFailure below.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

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

                        // Failure restores both control buttons, since either may have been
                        // pressed.
                        Toast.makeText(getApplicationContext(), getString(R.string.faild_api), Toast.LENGTH_LONG).show();
                        btn_notif_read.showButtonText();
                        btn_cancel_read.showButtonText();
                        progressDialog.dismiss();
                    }


                });
    }

    public void UpdateSureAndPage(int SureID, int PageID) {

        if (PageID > 0) {
            tvPageNumber.setText("«" + PageID + "»");
            btn_notif_read.setText(String.format(getString(R.string.terminate_page), String.valueOf(PageID)));
        }

        if (SureID > 0) {
            tvSureName.setTypeface(setTypeface.getTypefaceMcsSwerAlQuran(this, Prefs.getSureNameTypeFaceNumber(SureID - 1)));
            tvSureName.setText(Prefs.SureNameCode[SureID - 1]);
        }
    }

    /**
     * Zero-pads to three digits: 7 gives "007", 42 gives "042" and 604 gives "604". Values of 1000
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


    private void setBackgroundDownloadbtn(LoadingButton loadingButton, boolean selected) {

        if (selected) {
            loadingButton.setBackgroundResource(R.drawable.bg_button_downloads_selected);
        } else {
            loadingButton.setBackgroundResource(R.drawable.bg_btn_download_quran);
        }

    }

    private File getDirectoryOfPage(int page, int button_number) {
        // Audio files are named by page in page mode and by surah in surah mode, while the tafsir
        // image is always named by page. For example, page 12 with code 1 gives
        // AudioAr/Page012.mp3. Any other code returns null. The completion listener compares a
        // URL's ending with this file name.
        File mFile = null;
        String audioName = isPageMode ? "Page" + toThreeDigits(page) : "surah" + toThreeDigits(SureID);
        if (button_number == DownloadSoundArBtn) {
            mFile = new File(folderAudioAr + File.separator + audioName + ".mp3");
        } else if (button_number == DownloadSoundFaBtn) {
            mFile = new File(folderAudioFa + File.separator + audioName + ".mp3");
        } else if (button_number == DownloadTafsir) {
            mFile = new File(folderTafsir + File.separator + "Page" + toThreeDigits(page) + ".jpg");
        }
        return mFile;
    }


    private void setMediaPlayerSettings(String path) throws IOException {
        // Restores the play icon if audio was playing, then resets the player so it can take a new
        // data source. prepare runs synchronously, and the progress updates restart one second
        // later.
        if (mp.isPlaying()) {
            imageView.setImageResource(R.drawable.play_drawable);
        }
        mp.pause();
        mp.reset();
        mp.setDataSource(this, Uri.parse(path));
        mp.prepare();
        // Removes any pending update first, so only one one-second loop runs.
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 1000);
    }

    private void showPlayer(boolean show) {

        if (show) {

            play_layout.setVisibility(View.VISIBLE);
        } else {
            play_layout.setVisibility(View.GONE);
        }
    }

    private boolean isShowigPlayer() {
        // True only while the player bar is visible.
        if (play_layout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void showControl(boolean isShow) {

        if (isShow) {
            // Shows or hides the finish and cancel buttons used in page mode.
            control_page_layout.setVisibility(View.VISIBLE);
        } else {
            control_page_layout.setVisibility(View.GONE);
        }

    }


    /**
     * Created with the activity, so the update runnable runs on the UI thread and may touch the
     * seek bar.
     */
    private Handler myHandler = new Handler();

    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {

            // Copies the playback position in ms into the seek bar, then reposts itself every
            // second. The loop stops only through removeCallbacks in setMediaPlayerSettings or
            // onDestroy.
            seekBar.setProgress(mp.getCurrentPosition());
            myHandler.postDelayed(this, 1000);

        }
    };

    private void goToTafsir(String path) {

        // TafsirActivity receives the image file's path as the "path" extra.
        Intent intent = new Intent(QuranActivity.this, TafsirActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // Stops and resets audio before leaving. The player itself is kept until onDestroy
        // releases it.
        mp.pause();
        mp.reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The update loop is stopped before releasing, so it cannot touch a released player.
        // Setting mp to null makes later download completions skip their UI branch.
        myHandler.removeCallbacks(UpdateSongTime);
        mp.release();
        mp = null;
        super.onDestroy();
    }

    private void CreateAlert() {

        final LayoutInflater inflater = this.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.alert_setting, null);
        Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinner);
        String[] items = getResources().getStringArray(R.array.fonts);
        spinner.setAdapter(new ArrayAdapter(
                getApplicationContext(),
                R.layout.spinner_item, items
        ));
        // Starts the spinner on the stored index; 0 is used when nothing is saved yet.
        spinner.setSelection(pref.getInt("font", 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                pref.edit().putInt("font", i).apply();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        setTypeface.setAllTextViewInView(this, setTypeface.getTypefaceIRANSANSRegular(), dialoglayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences pref = getSharedPreferences("Setting", MODE_PRIVATE);
                pref.edit().putInt("SizeFont", fontSize).apply();

            }
        });
        // Create the AlertDialog object and show it
        alert = builder.create();
        alert.show();
        tvSize = (TextView) dialoglayout.findViewById(R.id.sizeTv);
        imZoom = (ImageView) dialoglayout.findViewById(R.id.zoom);
        imUnZoom = (ImageView) dialoglayout.findViewById(R.id.unzoom);
        switchDisAye = (SwitchCompat) dialoglayout.findViewById(R.id.switch1);
        // A positive size is shown with its number; otherwise a prompt text is shown.
        if (fontSize > 0) {
            tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
        } else {
            tvSize.setText(getResources().getString(R.string.size_font_select));
        }

        // Verse display defaults to on until the switch is first changed.
        switchDisAye.setChecked(pref.getBoolean("displayAye", true));
        switchDisAye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pref.edit().putBoolean("displayAye", true).apply();
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    pref.edit().putBoolean("displayAye", false).apply();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });
        imZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap raises the size by 2, for example from 28 to 30, and saves it at once.
                fontSize = fontSize + 2;
                pref.edit().putInt("SizeFont", fontSize).apply();
                tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        imUnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap lowers the size by 2, for example from 28 to 26.
                fontSize = fontSize - 2;
                pref.edit().putInt("SizeFont", fontSize).apply();
                tvSize.setText(getResources().getString(R.string.size_font_) + " " + fontSize);
                recyclerView.getAdapter().notifyDataSetChanged();

            }
        });
    }


}
