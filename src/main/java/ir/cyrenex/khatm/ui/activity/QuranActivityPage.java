/*
 * Runs a pager of 604 pages and, for the shown page, lets the user fetch an Ar audio, a Fa audio
 * and a Tafsir image, then play the audio or open the image. onCreate wires the views, a
 * MediaPlayer and a download listener, then moves the pager to the page from the launch intent.
 * Each page change runs OnUpdatePage, which rebuilds the page's links, resets the player and
 * highlights the buttons whose files already sit in their folders. The shared flag lets one
 * download start at a time: a click clears it, and the listener sets it again on completion or
 * failure. Completed files move into their kind's folder and, when they belong to the shown page,
 * load into the player, while APIRequestPage handles the cancel, end and info replies of a JSON
 * web API.
 */
package ir.cyrenex.khatm.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.DownloadManager;
import ir.cyrenex.khatm.prefs.PagesQuran;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.fragment.QuranFragment;
import ir.cyrenex.khatm.ui.widget.LoadingButton;
import ir.cyrenex.khatm.ui.widget.PlayPauseDrawable;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class QuranActivityPage extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so shared by every instance; onCreate resets both to 0, and a launch intent carrying
     * SureID sets SureID from it and AyeID to 1.
     */
    public static int SureID = 0, AyeID = 0;
    static setTypeface setTypeface;
    static Prefs Prefs;
    /**
     * Set to the activity in onCreate; the static UpdateSureAndPage and UpdateSureName read
     * resources and typefaces through it, so they work only after an instance has been created.
     */
    static Context context;
    /**
     * Static so the static update methods can write to them; they point at the views of the most
     * recently created instance.
     */
    static TextView tvPageNumber, tvSureName;
    /**
     * Kind codes used as values of WhichDownload and WhichIsPlaying and as the button_number of
     * getDirectoryOfPage; 0 in WhichIsPlaying means no audio is loaded.
     */
    public static final int DownloadSoundArBtn = 1, DownloadSoundFaBtn = 2, DownloadTafsir = 3;

    /**
     * WhichDownload holds the kind last started from a button, which the info reply of
     * APIRequestPage reads to pick a link. WhichIsPlaying holds the kind loaded into mp;
     * OnUpdatePage sets it to 0 so the next tap on a downloaded audio loads it again.
     */
    public static int WhichDownload,WhichIsPlaying;
    ViewPager pager;
    /**
     * The Befor flags are true when the shown page's file of that kind exists or has just
     * finished, and they switch onClick from downloading to playing or opening.
     */
    boolean BeforDownloadedAudioAr, BeforDownloadedAudioFa, BeforDownloadedTafsir, OnlineMode;
    /**
     * The URLFIX fields are templates with %s where the three-digit page goes, built from an info
     * reply; the Link fields are the concrete links for the current page.
     */
    String URLFIX_ARABI, URLFIX_FARSI, URLFIX_TAFSIR, LinkAudioAr, LinkAudioFa, LinkTafsir;
    /**
     * page is 1-based, while pager positions are 0-based.
     */
    int page, SureNumber;
    DownloadManager downloadManager;
    File folderAudioAr, folderAudioFa, folderTafsir;
    SeekBar seekBar;
    MediaPlayer mp;
    /**
     * True while no download is running. Clicks clear it, onFileDownloadStatusPrepared clears it
     * again, and the failed and completed callbacks set it back.
     */
    boolean flag=true;
    ImageView imageView;
    PlayPauseDrawable mPlayPauseDrawable;
    LoadingButton btn_download_audio_ar, btn_download_audio_fa, btn_download_tafsir;
    LinearLayout play_layout;
    /**
     * Created on the main thread, so UpdateSongTime runs there and may touch the seek bar.
     */
    private Handler myHandler = new Handler();
    PagesQuran pagesQuran;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quran_activity_page);
        Log.i("StartedFaster", "aval line 95");

        // Assigned before anything calls the static UpdateSureName, which OnUpdatePage reaches
        // during the pager setup below.
        context = this;
        SureID = 0;
        AyeID = 0;
        setTypeface = new setTypeface(this);
        Prefs = new Prefs();
        tvSureName = (TextView) findViewById(R.id.sureName);

        tvPageNumber = (TextView) findViewById(R.id.pageNumber);
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
        play_layout = (LinearLayout) findViewById(R.id.play_layout);

        btn_download_audio_fa = (LoadingButton) findViewById(R.id.download_audio_fa);
        btn_download_audio_ar = (LoadingButton) findViewById(R.id.download_audio_ar);
        btn_download_tafsir = (LoadingButton) findViewById(R.id.download_tafsir);
        setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceAL_QURAN(), R.id.sureText);
        btn_download_audio_fa.setOnClickListener(this);
        btn_download_audio_ar.setOnClickListener(this);
        btn_download_tafsir.setOnClickListener(this);
        downloadManager = new DownloadManager(this);
        // Registered before any download can start, so every status change reaches this activity.
        downloadManager.SetRegisterDownloadStatus(mOnFileDownloadStatusListener);

        pagesQuran = new PagesQuran();
        // The three per-kind folders under downloadManager.pathDownloads; getDirectoryOfPage
        // builds page file paths inside them, and the completion callback creates a folder when it
        // is missing.
        folderTafsir = new File("" + downloadManager.pathDownloads + File.separator + "Tafsir");
        folderAudioAr = new File("" + downloadManager.pathDownloads + File.separator + "AudioAr");
        folderAudioFa = new File("" + downloadManager.pathDownloads + File.separator + "AudioFa");
        imageView = (ImageView) findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.play_drawable);
        // Must run before the next line, since AudioControl is what assigns seekBar.
        AudioControl();
        seekBar.setProgress(0);
        // Lives until onDestroy, which releases it and sets it to null; the completion callback
        // reads that null as a sign that the screen is gone.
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

                // Toggles playback. The seek bar max is set to the duration in milliseconds on
                // each start, so the progress that UpdateSongTime writes from getCurrentPosition
                // fits its range.
                if (!mp.isPlaying()) {

                    imageView.setImageResource(R.drawable.pause_drawable);
                    mp.start();
                    seekBar.setMax(mp.getDuration());
                } else {
                    mp.pause();
                    imageView.setImageResource(R.drawable.play_drawable);
                }
            }
        });

Log.i("StartedFaster", "Oncrate line 160");
        // With SureID present, both page and SureID are read and AyeID becomes 1; with only page
        // present, just the page is read; otherwise page stays 0.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("SureID")) {
                page = bundle.getInt("page");
                SureID = bundle.getInt("SureID");
                AyeID = 1;
            } else if (bundle.containsKey("page")) {
                page = bundle.getInt("page");
            }
        }


        tvPageNumber.setTypeface(setTypeface.getTypefaceIRANSANSMedium());
        tvSureName.setTypeface(setTypeface.getTypefaceIRANSANSMedium());


        pager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps one page on each side of the current one alive in memory.
        pager.setOffscreenPageLimit(1);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.i("StartedFaster", "OnPageSelected 185");
                // Converts the 0-based position to a page number, so position 9 becomes page 10.
                OnUpdatePage(position + 1);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // Page 10 opens at position 9. For page 1 the target position 0 is already current, so no
        // onPageSelected fires, which is why the next line calls OnUpdatePage(1) directly.
        pager.setCurrentItem(page - 1);
        if (page == 1) OnUpdatePage(1);
        // The player row stays hidden until an audio file is loaded.
        showPlayer(false);
        Log.i("StartedFaster", "Oncrate line 202");

    }

    /**
     * Resets all per-page state when the shown page changes, and must run before any button click,
     * since the click handlers rely on the flags and links it sets.
     */
    private void OnUpdatePage(int page) {
        this.page = page;

        tvPageNumber.setText(getResources().getString(R.string.page) + " " + this.page);
        // The sure number at which the page starts picks the heading; UpdateSureName ignores
        // values of 0 or below.
        UpdateSureName(pagesQuran.getInfoByPage(page).get("StartSure"));
        WhichIsPlaying=0;
        // Templates exist only after an info reply; for page 7 each %s is filled with "007".
        if (URLFIX_ARABI != null) {
            LinkAudioAr = String.format(URLFIX_ARABI, toThreeDigits(this.page));
            LinkAudioFa = String.format(URLFIX_FARSI, toThreeDigits(this.page));
            LinkTafsir = String.format(URLFIX_TAFSIR, toThreeDigits(this.page));

        } else {
            LinkAudioAr = null; // getLinks builds this page's links
        }
        // The old page's audio stops, and after reset mp must go through setDataSource and prepare
        // again, which setMediaPlayerSettings does.
        mp.pause();
        mp.reset();

        // Clears the highlight and any loading spinner left from the previous page before the file
        // checks below highlight again.
        setBackgroundDownloadbtn(btn_download_audio_ar, false);
        setBackgroundDownloadbtn(btn_download_audio_fa, false);
        setBackgroundDownloadbtn(btn_download_tafsir, false);
        btn_download_audio_ar.showButtonText();
        btn_download_audio_fa.showButtonText();
        btn_download_tafsir.showButtonText();
showPlayer(false);
        BeforDownloadedAudioAr = false;
        BeforDownloadedAudioFa = false;
        BeforDownloadedTafsir = false;

        // A file already in the kind's folder marks that kind as downloaded, so a tap plays or
        // opens it instead of fetching it.
        if (getDirectoryOfPage(this.page, DownloadSoundArBtn).exists()) {
            BeforDownloadedAudioAr = true;
            setBackgroundDownloadbtn(btn_download_audio_ar, true);

        }
        if (getDirectoryOfPage(this.page, DownloadSoundFaBtn).exists()) {
            BeforDownloadedAudioFa = true;
            setBackgroundDownloadbtn(btn_download_audio_fa, true);
        }
        if (getDirectoryOfPage(this.page, DownloadTafsir).exists()) {
            BeforDownloadedTafsir = true;
            setBackgroundDownloadbtn(btn_download_tafsir, true);

        }
        imageView.setImageResource(R.drawable.play_drawable);
        Log.i("StartedFaster", "OnMethod 250");
    }


    /**
     * Finds the seek bar and subscribes this activity to its changes, so onProgressChanged sees
     * user drags.
     */
    public void AudioControl() {
        seekBar = (SeekBar) findViewById(R.id.seekBar2);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Creates fragments on demand and may drop off-screen ones; each position gets a new
     * QuranFragment built from the 0-based position.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int num) {
            return new QuranFragment(num);
        }

        @Override
        public int getCount() {

            // A fixed count, so page numbers run from 1 to 604.
            return 604;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }

    /**
     * Only the prepared, failed and completed states act; the other callbacks do nothing.
     */
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {

        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            // Keeps flag false while the file is being prepared, so other download clicks still
            // show the multiple download message.
            flag = false;
        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            String FailType = failReason.getType();

            // The kind is read from the URL, as in the completed callback: "/Ar" with "mp3" means
            // Ar audio, "Tafsir" with "jpg" means the tafsir image, and anything else means Fa
            // audio. That button leaves its loading state.
            if (url.contains("/Ar") && url.contains("mp3"))
            {
                btn_download_audio_ar.showButtonText();
            } else if (url.contains("Tafsir") && url.contains("jpg")) {
                btn_download_tafsir.showButtonText();
            } else btn_download_audio_fa.showButtonText();


            // Shows a message for four fail types only; any other type shows nothing.
            if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(FailType)) {
                Toast.makeText(QuranActivityPage.this, getResources().getString(R.string.error_url_illegal), Toast.LENGTH_LONG).show();
            } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(FailType)) {
                Toast.makeText(QuranActivityPage.this, getResources().getString(R.string.error_storage_state_full), Toast.LENGTH_LONG).show();
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(FailType)) {
                Toast.makeText(QuranActivityPage.this, getResources().getString(R.string.error_checked_internet), Toast.LENGTH_LONG).show();
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(FailType)) {
                Toast.makeText(QuranActivityPage.this, getResources().getString(R.string.error_checked_internet), Toast.LENGTH_LONG).show();
            }


            // Lets a new download start.
            flag=true;
        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {

            // Maps the URL to a kind code with the same tests as the failed callback, then maps
            // the kind to its button and target folder.
            String url = downloadFileInfo.getUrl();
            int howdownload = 0;
            File pathNameFolder = null;
            LoadingButton btn_fileloading = null;
            if (url.contains("/Ar") && url.contains("mp3"))//audioAr
            {
                howdownload = DownloadSoundArBtn;
            } else if (url.contains("Tafsir") && url.contains("jpg")) {
                howdownload = DownloadTafsir;
            } else howdownload = DownloadSoundFaBtn;

            if (howdownload == DownloadSoundArBtn) {
                btn_fileloading = btn_download_audio_ar;
                pathNameFolder = folderAudioAr;
            } else if (howdownload == DownloadSoundFaBtn) {
                btn_fileloading = btn_download_audio_fa;
                pathNameFolder = folderAudioFa;
            } else if (howdownload == DownloadTafsir) {
                btn_fileloading = btn_download_tafsir;
                pathNameFolder = folderTafsir;
            }

            // A download of another page, or one that outlives this screen
            // (mp is null then), only lands in its folder
            if (mp != null && url.endsWith(getDirectoryOfPage(page, howdownload).getName())) {
                // Reached only when the URL ends with the shown page's file name, such as
                // Page007.mp3 for page 7.
                btn_fileloading.showButtonText();
                setBackgroundDownloadbtn(btn_fileloading, true);

                if (howdownload==DownloadSoundArBtn||howdownload==DownloadSoundFaBtn)
                    showPlayer(true);


                if (howdownload == DownloadSoundArBtn) {
                    try {
                        // Loads the file from the path the downloader reports and prepares it
                        // without starting playback; the user starts it with the play image.
                        setMediaPlayerSettings(downloadFileInfo.getFilePath());
                        BeforDownloadedAudioAr = true;
                        WhichIsPlaying = DownloadSoundArBtn;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (howdownload == DownloadSoundFaBtn) {
                    try {
                        setMediaPlayerSettings(downloadFileInfo.getFilePath());
                        BeforDownloadedAudioFa = true;
                        WhichIsPlaying = DownloadSoundFaBtn;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (howdownload == DownloadTafsir) {
                    downloadFileInfo.getFilePath();
                    BeforDownloadedTafsir = true;

                }
            }

            // mkdir creates only the last folder level, so pathDownloads itself must already
            // exist.
            if (pathNameFolder.exists() == false) {
                pathNameFolder.mkdir();
            }
            // Moves the file into its kind's folder, where getDirectoryOfPage finds it on later
            // visits to the page.
            downloadManager.MoveDownloadingFileTO(downloadFileInfo.getUrl(), pathNameFolder.getPath());


// Reopens downloading for any kind.
flag=true;
        }

        @Override
        public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {

        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {

        }

        @Override
        public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        }
    };

    /**
     * Fills the links from string-resource templates only when one of them is null; page 42 puts
     * "042" into each. When all three are set, the links from OnUpdatePage or an info reply stay.
     */
    private void getLinks() {
        if (LinkAudioAr == null || LinkAudioFa == null || LinkTafsir == null) {
            LinkAudioAr = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_AR_PAGE), toThreeDigits(page));
            LinkAudioFa = String.format(getResources().getString(R.string.URL_FIXED_AUDIO_FA_PAGE), toThreeDigits(page));
            LinkTafsir = String.format(getResources().getString(R.string.URL_FIXED_TAFSIR_PAGE), toThreeDigits(page));
        }
    }

    /**
     * The three download buttons share one pattern: start a download when the file is missing and
     * none is running, or warn when one is running, and otherwise use the stored file. The cancel
     * and read buttons show a spinner and send an API request.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.download_audio_ar:
                if (BeforDownloadedAudioAr == false) {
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
                        // Tapping the already loaded kind again does nothing, so playback and seek
                        // updates are not restarted.
                        if (WhichIsPlaying!=DownloadSoundArBtn) {
                            WhichIsPlaying=DownloadSoundArBtn;
                            // Adding an empty string turns the File into its path, which
                            // setMediaPlayerSettings parses as a Uri.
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

                    if (flag) {
                        flag=false;
                        getLinks();
                        downloadManager.StartDownloadByURL(LinkAudioFa);
                        WhichDownload = DownloadSoundFaBtn;
                        ((LoadingButton) v).showLoading();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.multiple_download_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        if (WhichIsPlaying!=DownloadSoundFaBtn){
                            WhichIsPlaying=DownloadSoundFaBtn;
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
                    if (flag) {
                        flag=false;
                        getLinks();
                        downloadManager.StartDownloadByURL(LinkTafsir);
                        WhichDownload = DownloadTafsir;
                        ((LoadingButton) v).showLoading();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.multiple_download_error), Toast.LENGTH_LONG).show();

                    }
                } else {
                    // Marks the button as downloaded, then opens the image in TafsirActivity.
                    setBackgroundDownloadbtn((LoadingButton)v, true);
                    goToTafsir(getDirectoryOfPage(page, DownloadTafsir) + "");
                }
                break;

            case R.id.cancel_page:
                ((LoadingButton)v).showLoading();
                // The string built by Prefs for the cancel method is sent as the request
                // parameter; the reply is handled in APIRequestPage.
                APIRequestPage(Prefs.getJSONObjectMethods_termination("cancel",this));
                break;
            case R.id.notif_read_page:
                ((LoadingButton)v).showLoading();
                APIRequestPage(Prefs.getJSONObjectMethods_termination("end",this));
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
        // Only user drags seek the player; the updates that UpdateSongTime makes arrive with
        // fromUser false, so they never seek back into playback.
        if (fromUser) {
            mp.seekTo(progress);


        }
    }

    // Keeps the seek bar in step with playback, once a second
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            // Reposts itself every 1000 ms until setMediaPlayerSettings or onDestroy removes it.
            int startTime = mp.getCurrentPosition();
            seekBar.setProgress(startTime);
            myHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Sends the JSON string as the params query value of a GET request. A spinner dialog that
     * cannot be cancelled shows from onStart until onFinish, onCancel or a failure. An ok reply
     * acts by its method field, an error reply shows the text for its code, and JSON parse errors
     * are only logged.
     */
    private void APIRequestPage(String JSON) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.wait));

        AsyncHttpClient client = new AsyncHttpClient();
        // Timeout of 10000 ms, that is 10 seconds.
        client.setTimeout(10000);
        client.get("http://api.example/QuranBot/api.php?params=" + JSON, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int page_number = 0;
                    // A missing status key makes getString throw, and the catch below logs it.
                    if (response.getString("status") != null)
                    {

                        if (response.getString("status").equals("ok"))
                        {


                            if (response.getJSONObject("answer").get("page_number") != null) {
                                String methodname = response.getString("method");
                                // Parsed from the string form, so both a numeric value and a
                                // numeric string work.
                                page_number = Integer.parseInt(response.getJSONObject("answer").get("page_number").toString());
                                if (methodname.equals("end")) {
                                    Prefs.setLastRequestPage(QuranActivityPage.this, 0);
                                    Toast.makeText(QuranActivityPage.this, "" +String.format(getResources().getString(R.string.msg_terminate_page),page_number+""), Toast.LENGTH_LONG).show();
                                } else if (methodname.equals("cancel")) {
                                    Prefs.setLastRequestPage(QuranActivityPage.this, 0);
                                    Toast.makeText(QuranActivityPage.this, String.format(getResources()
                                            .getString(R.string.msg_cancel_page),page_number+""), Toast.LENGTH_LONG).show();
                                } else if (methodname.equals("info")) {

                                    // An info reply gives links for the current page; the next
                                    // line turns them into templates, so later pages reuse them
                                    // without another request.
                                    LinkAudioAr = response.getJSONObject("answer").getString("audio_ar");
                                    LinkAudioFa = response.getJSONObject("answer").getString("audio_fa");
                                    LinkTafsir = response.getJSONObject("answer").getString("picture_tafsir");

                                    // Turn the returned links into templates with the page number as %s
                                    URLFIX_ARABI = LinkAudioAr.replace(toThreeDigits(page), "%s");
                                    URLFIX_FARSI = LinkAudioFa.replace(toThreeDigits(page), "%s");
                                    URLFIX_TAFSIR = LinkTafsir.replace(toThreeDigits(page), "%s");

                                    // Starts the download for the kind the user last chose.
                                    if (WhichDownload == DownloadTafsir)
                                        downloadManager.StartDownloadByURL(LinkTafsir);
                                    else if (WhichDownload == DownloadSoundArBtn)
                                        downloadManager.StartDownloadByURL(LinkAudioAr);
                                    else if (WhichDownload == DownloadSoundFaBtn)
                                        downloadManager.StartDownloadByURL(LinkAudioFa);

                                } else if (page_number>0) {
                                // Any other method with a positive page number stores it as the
                                // last requested page.
                                Prefs.setLastRequestPage(QuranActivityPage.this,page_number);
                        }


                            } else {
                                Toast.makeText(QuranActivityPage.this, "page_number Is null",Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            if (response.getString("status").equals("error"))
                            {
                                String methodname = response.getString("method");
                                // The error code is turned into text by Prefs; a null text shows
                                // no message.
                                int codeError = response.getJSONObject("answer").getInt("code");
                                String msg=Prefs.getDescForCodeError(codeError,QuranActivityPage.this);
                                if (msg!=null)
                                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                            } else {

                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_is_error), Toast.LENGTH_LONG).show();


                            }


                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_null), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("errorcatch", "Error is " + e.getMessage());
                }


            }

            @Override
            public void onStart() {
                // called before request is started
                super.onStart();

                progressDialog.show();
            }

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

            // Shared by the three onFailure overloads: it shows one failure message and dismisses
            // the spinner.
            private void onFailure() {
                Toast.makeText(getApplicationContext(), getString(R.string.faild_api), Toast.LENGTH_LONG).show();

                    progressDialog.dismiss();
            }
        });

    }

    /**
     * Static, so it needs context and the text views from onCreate. sureId is 1-based: sureId 1
     * reads index 0 of sureName.
     */
    public static void UpdateSureAndPage(int sureId, int pageID) {
        tvPageNumber.setText(context.getResources().getString(R.string.page) + " " + pageID);
        tvSureName.setText("" + Prefs.sureName[sureId - 1]);
    }

    /**
     * Ignores ids of 0 or below; otherwise it takes both the typeface number and the SureNameCode
     * entry at index sureId - 1.
     */
    public static void UpdateSureName(int sureId) {
    if (sureId>0){
        tvSureName.setTypeface(setTypeface.getTypefaceMcsSwerAlQuran(context,Prefs.getSureNameTypeFaceNumber(sureId-1)));
        tvSureName.setText(Prefs.SureNameCode[sureId- 1]);
    }
    }

    // Zero-pads the page number to three digits
    private String toThreeDigits(int page) {
        // 7 gives "007", 42 gives "042" and 604 gives "604"; 1000 or more keeps "000".
        String newStr = "000";
        if (page < 10) newStr = "00" + page;
        else if (page < 100) newStr = "0" + page;
        else if (page < 1000) newStr = page + "";
        return newStr;
    }

    /**
     * The selected background marks a kind whose file for this page is present.
     */
    private void setBackgroundDownloadbtn(LoadingButton btn,boolean enable){
        if (enable==true)
            btn.setBackgroundResource(R.drawable.bg_button_downloads_selected);
        else btn.setBackgroundResource(R.drawable.bg_btn_download_quran);
    }

/**
 * Page 7 with the Ar audio kind gives AudioAr/Page007.mp3 inside the downloads path, and the
 * tafsir kind gives a .jpg; any other kind code returns null.
 */
private File getDirectoryOfPage (int page,int button_number){
    File file=null;

    if (button_number==DownloadSoundArBtn)
        file= new File (folderAudioAr+File.separator+"Page" +toThreeDigits(page)+".mp3");
    else
    if (button_number==DownloadSoundFaBtn)
        file= new File (folderAudioFa+File.separator+"Page" +toThreeDigits(page)+".mp3");
    else
    if (button_number==DownloadTafsir)
        file= new File (folderTafsir +File.separator+"Page" +toThreeDigits(page)+".jpg");
    else
        file=null;

    return file;
}

/**
 * Loads a file into mp: the icon returns to play if audio was playing, then pause and reset bring
 * mp to idle before the new source. prepare works synchronously, and setDataSource or prepare
 * throw IOException to the caller, which catches it.
 */
private void setMediaPlayerSettings(String internalPath) throws IOException {
    if (mp.isPlaying()) {
        imageView.setImageResource(R.drawable.play_drawable);
    }
    mp.pause();
    mp.reset();
    mp.setDataSource(this, Uri.parse(internalPath));
    mp.prepare();
    myHandler.removeCallbacks(UpdateSongTime);
    // Restarts seek-bar updates once, a second after loading; removing them first keeps a single
    // update chain running.
    myHandler.postDelayed(UpdateSongTime, 1000);
}

/**
 * Shows the player row with true and removes it from the layout with false.
 */
private void showPlayer (boolean showing){
if (showing)
    play_layout.setVisibility(View.VISIBLE);
    else
 play_layout.setVisibility(View.GONE);
}
/**
 * True while the player row is visible.
 */
private boolean isShowigPlayer (){
return (play_layout.getVisibility()==View.VISIBLE);
}

/**
 * Hands the image path to TafsirActivity as the "path" extra.
 */
private void goToTafsir (String path){

    Intent i = new Intent(this, TafsirActivity.class);
    i.putExtra("path", path);
    startActivity(i);
}

    @Override
    public void onBackPressed() {
        // Stops and resets playback before the screen closes.
        mp.pause();
        mp.reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops seek updates first, so UpdateSongTime never calls getCurrentPosition on a released
        // player.
        myHandler.removeCallbacks(UpdateSongTime);
        mp.release();
        // The null tells the completion callback that this screen is gone, so it only moves the
        // file.
        mp = null;
        super.onDestroy();
    }

}
