/*
 * Lists the downloaded audio or tafsir files for one mode and lets the user open, play, share or
 * delete them. onCreate reads the mode from the ACTION_MODE extra and uses AudioAr when it is
 * absent. getListDownloads then scans that mode's folder under Prefs.pathDownloads and fills the
 * parallel lists pathFiles and numberPage, which the inner adapter reads by position. A long click
 * turns on multi-select through the shared MultiSelector and shows the header bar. The header menu
 * shares or deletes every selected file, while each row's own menu acts on that row alone, and
 * Back leaves selection mode before it leaves the screen.
 */
package ir.cyrenex.khatm.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;
import ir.cyrenex.khatm.ui.widget.ProgressDialogCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.wlf.filedownloader.DownloadFileInfo;

public class DownloadActivity extends AppCompatActivity {

    public static final String ACTION_MODE = "mode";
    LinearLayout layoutHeader;
    TextView tvMenu;
    ImageView imgMenu;
    RecyclerView recyclerView;
    Context context;
    /**
     * pathFiles and numberPage are parallel: index i in both describes the same file, so every add
     * or remove must touch both lists at the same index.
     */
    List<String> pathFiles = new ArrayList<>();
    List<Integer> numberPage = new ArrayList<>();
    setTypeface setTypeface;
    /**
     * Created in onCreate only on API 11 and above; it holds the selection mode and the selected
     * adapter positions, which the header menu, the rows and onBackPressed all share.
     */
    private MultiSelector mMultiSelector;
    /**
     * Mode name (AudioAr, AudioFa or Tafsir) that picks the folder, the row layout, the share MIME
     * type and what the play button does.
     */
    private String path;
    private String first_title;
    ProgressDialogCompat dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        setTypeface = new setTypeface(this);
        layoutHeader = (LinearLayout) findViewById(R.id.menu_selector);
        tvMenu = (TextView) findViewById(R.id.text_menu);
        imgMenu = (ImageView) findViewById(R.id.menu_btn);
        dialog = new ProgressDialogCompat(this);
        // Neither a touch outside nor Back closes the delete progress dialog; only deleteFiles or
        // the failure branch in the delete confirmation dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(context, v);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.download_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Bulk delete asks for confirmation first; cancelling leaves the files
                            // and the selection untouched.
                            case R.id.delete:
                                new AlertDialog.Builder(DownloadActivity.this)
                                        .setMessage(getResources().getString(R.string.msg_alert_delete_file))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    DownloadActivity.this.dialog.setTitle(getResources().getString(R.string.wait));
                                                    DownloadActivity.this.dialog.setMessage(getResources().getString(R.string.deleting));
                                                    DownloadActivity.this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    DownloadActivity.this.dialog.setProgress(0);
                                                    // The maximum equals the selected count, so
                                                    // deleteFiles can step the progress to i+1 after
                                                    // each deleted file.
                                                    DownloadActivity.this.dialog.setMax(mMultiSelector.getSelectedPositions().size());
                                                    DownloadActivity.this.dialog.show();
                                                    // deleteFiles dismisses the dialog itself after the
                                                    // last item; this catch only handles a delete that
                                                    // returned false.
                                                    deleteFiles();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    DownloadActivity.this.dialog.dismiss();
                                                    Toast.makeText(DownloadActivity.this, getResources().getString(R.string.sorry_dont_delete_file), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show();
                                break;
                            case R.id.share:
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));

                                    // Tafsir entries are images and the other modes are audio; the
                                    // MIME type decides which apps can take the share.
                                    if ("Tafsir".equals(path))
                                        intent.setType("image/*");
                                    else
                                        intent.setType("audio/*");
                                    ArrayList<Uri> files = new ArrayList<Uri>();

                                    // Each selected adapter position indexes pathFiles directly,
                                    // so the positions must still match the lists.
                                    for (int i = 0; i < mMultiSelector.getSelectedPositions().size(); i++) {
                                        int itemList = mMultiSelector.getSelectedPositions().get(i);
                                        File file = new File(pathFiles.get(itemList));
                                        Uri uri = Uri.fromFile(file);
                                        files.add(uri);
                                    }
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(DownloadActivity.class.getSimpleName(), "could not find multi extra stream activity, " + e.getMessage());
                                    Toast.makeText(getApplicationContext(), getString(R.string.activity_no_found), Toast.LENGTH_LONG).show();
                                }
                                break;

                        }
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });//closing the setOnClickListener method

        tvMenu.setTypeface(setTypeface.getTypefaceIRANSANSRegular());

        showMenu(false);

        // This is set after the listeners are attached, but they read it only when clicked, and by
        // then it holds this activity.
        context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mMultiSelector = new MultiSelector();
        }


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // With no extras, or without the ACTION_MODE key, the screen uses AudioAr;
        // DownloadManagerActivity's fourth button reaches this case.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey(DownloadActivity.ACTION_MODE))
                path = bundle.getString(DownloadActivity.ACTION_MODE);
            else
                path = "AudioAr";
        }
        else
            path ="AudioAr";

        //SETTING TITLE BASED ON TYPE
        if (path.equals("AudioAr") || path.equals("AudioFa")) {
            //SOUNDS
            first_title = getResources().getString(R.string.sound_title_downlads_items);
        } else if (path.equals("Tafsir")) {
            //TAFSIRS
            first_title = getResources().getString(R.string.tafsir_download_manager);
        }


        // Page and surah are the markers that come before the number in a file name;
        // getListDownloads also tries their lowercase forms.
        getListDownloads(path, first_title, "Page", "surah");
    }

    /**
     * Deletes the selected files one by one, stepping the dialog progress, and throws IOException
     * at the first file that stays on disk; files an earlier try deleted count as deleted, so a
     * retry gets past them. Directories are not deleted and do not advance
     * the progress. The lists, the selection and the header are updated only on the last
     * iteration, so after a failure the lists still hold every entry.
     */
    private void deleteFiles() throws IOException {
        for (int i = 0; i < mMultiSelector.getSelectedPositions().size(); i++) {
            int itemList = mMultiSelector.getSelectedPositions().get(i);
            File file = new File(pathFiles.get(itemList));

            if (!file.isDirectory()) {
                if (deleteFile(itemList, false) == false)
                    throw new IOException("Failed to delete " + file);
                dialog.setProgress(i+1);
            }

            // Runs once, at the final index, after every delete has succeeded.
            if (i == mMultiSelector.getSelectedPositions().size() - 1) {
                dialog.dismiss();
                mMultiSelector.getSelectedPositions();
                // Each removal shifts later entries left by one, so y is subtracted; for selected
                // positions 2 and 5 in ascending order, it removes index 2 and then 5 − 1 = 4,
                // which is the old 5.
                for (int y = 0; y < mMultiSelector.getSelectedPositions().size(); y++) {
                    pathFiles.remove(mMultiSelector.getSelectedPositions().get(y) - y);
                    numberPage.remove(mMultiSelector.getSelectedPositions().get(y) - y);
                }
                // Selection mode ends and the header hides before notifyDataSetChanged, so the
                // rows rebind with the alternating colors.
                mMultiSelector.clearSelections();
                mMultiSelector.setSelectable(false);
                showMenu(false);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the file at position and returns whether it is gone from disk; a file that was
     * already gone counts as deleted. The File is built before any list change, so it keeps the
     * right path. With notify true, as a row menu passes, the entry leaves both lists, the selected
     * positions after it move up one with them, and the adapter refreshes, only when the file is
     * gone; deleteFiles passes false and updates the lists itself.
     */
    public boolean deleteFile(int position, boolean notify) {
        File file = new File(pathFiles.get(position));
        boolean deleted = file.delete() || !file.exists();

        if (notify && deleted) {
            List<Integer> selected = mMultiSelector.getSelectedPositions();
            mMultiSelector.clearSelections();
            for (int p : selected)
                if (p != position) mMultiSelector.setSelected(p > position ? p - 1 : p, 0, true);
            if (mMultiSelector.isSelectable()) {
                updateMenuText(mMultiSelector.getSelectedPositions().size());
                if (mMultiSelector.getSelectedPositions().size() == 0) {
                    mMultiSelector.setSelectable(false);
                    showMenu(false);
                }
            }
            pathFiles.remove(position);
            numberPage.remove(position);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        return deleted;
    }

    /**
     * Scans the download folder of the given mode and fills the lists with the files
     * whose names carry a page or surah number, then sets the adapter.
     *
     * @param pathName    download mode
     * @param first_title title prefix of the items
     * @param numberID    name parts that precede the number in the file names
     * @return always null
     */
    private List<DownloadFileInfo> getListDownloads(final String pathName, String first_title, String... numberID) {

        File mainFolder;
        // Any mode other than AudioAr or AudioFa maps to the Tafsir folder.
        switch (pathName) {
            case "AudioAr":
                mainFolder = new File(Prefs.pathDownloads + File.separator + "AudioAr");
                break;
            case "AudioFa":
                mainFolder = new File(Prefs.pathDownloads + File.separator + "AudioFa");
                break;
            default:
                mainFolder = new File(Prefs.pathDownloads + File.separator + "Tafsir");
                break;
        }
        String path = mainFolder.getPath();

        File f = new File(path);
        // listFiles returns null when the folder is missing or unreadable, and the adapter is then
        // set over empty lists.
        File[] file = f.listFiles();

        // It is declared outside the loop, so a file whose path holds none of the markers reuses
        // the marker found for the previous file, or Page for the first file.
        String filePageNumber = "Page";
        //PATH PROCESS PAGE..
        if (file != null) {
            for (File aFile : file) {
                String pathVal = aFile.getPath();

                // Markers are tried in the order Page, surah, page, Surah; the first one found
                // anywhere in the full path wins.
                if (pathVal.contains(numberID[0])) {
                    filePageNumber = numberID[0];
                } else if (pathVal.contains(numberID[1])) {
                    filePageNumber = numberID[1];
                } else if (pathVal.contains(numberID[0].toLowerCase())) {
                    filePageNumber = numberID[0].toLowerCase();
                } else if (pathVal.contains(numberID[1].toLowerCase())) {
                    filePageNumber = numberID[1].toLowerCase();
                }

                int pagepos = pathVal.indexOf(filePageNumber);
                // This is the first dot anywhere in the path, not only in the file name.
                int dotpos = pathVal.indexOf(".");
                if (pagepos == -1 || dotpos == -1 || pagepos >= pathVal.length() || dotpos > pathVal.length())
                    continue;
                // Example: for a path ending in Page12.mp3 with no earlier dot, the text between
                // the end of the marker and the dot is 12.
                String strint = pathVal.substring(pagepos + filePageNumber.length(), dotpos);
                // Only a whole, optionally negative, integer is accepted; other files are skipped
                // and never listed.
                if (strint.matches("^-?\\d+$")) {
                    int pagenumber = Integer.parseInt(strint);
                    pathFiles.add(aFile.getPath());
                    numberPage.add(pagenumber);
                }
            }
        }

        // The adapter does not keep the two list arguments; it reads the activity's numberPage and
        // pathFiles directly, so changes to them show after notifyDataSetChanged.
        DefaultAdapter downlaodAdapter = new DefaultAdapter(this, first_title, numberPage, pathFiles);
        recyclerView.setAdapter(downlaodAdapter);

        return null;
    }

    private void showMenu(boolean show) {
        if (show)
            layoutHeader.setVisibility(View.VISIBLE);
        else
            layoutHeader.setVisibility(View.GONE);

    }

    /**
     * The items_selected resource takes the count as a format argument.
     */
    private void updateMenuText(int number) {
        tvMenu.setText(String.format(getResources().getString(R.string.items_selected), number));
    }

    @Override
    public void onBackPressed() {
        // While selecting, Back only ends selection mode and hides the header; a second Back
        // closes the activity.
        if (!mMultiSelector.isSelectable()) {
            super.onBackPressed();
        } else {
            mMultiSelector.setSelectable(false);
            mMultiSelector.clearSelections();
            showMenu(false);
        }
    }

    /**
     * Tells a surah file from a page file: it pads the entry's number to three digits and checks
     * whether the path ends with surah###.mp3 or Sure###.jpg. Example: 7 gives 007, so a path
     * ending in surah007.mp3 matches, and 42 gives 042. A number of 1000 or more keeps 001.
     */
    private boolean isSure(int position) {
        String path = pathFiles.get(position);
        String posstr = "001";
        final int SureID = numberPage.get(position);
        if (SureID < 10)
            posstr = "00" + SureID;
        else if (SureID < 100)
            posstr = "0" + SureID;
        else if (SureID < 1000)
            posstr = "" + SureID;
        return (path.endsWith("surah" + posstr + ".mp3") || path.endsWith("Sure" + posstr + ".jpg"));
    }

    /**
     * Row adapter whose item count is numberPage.size(); its rows choose their layout and click
     * actions from the outer path.
     */
    private class DefaultAdapter extends RecyclerView.Adapter<DefaultAdapter.MyViewHolder> {

        Context context;
        String first_title;

        public DefaultAdapter(Context context, String first_title, List<Integer> ListNumPage, List<String> paths) {
            super();
            this.context = context;
            this.first_title = first_title;
        }

        @Override
        public DefaultAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            // The layout depends only on the mode, so viewType is not used.
            if (path.equals("Tafsir")) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_tafsir_download, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sound_downlaod, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DefaultAdapter.MyViewHolder holder, int position) {
            // Surah rows take their name from Prefs.sureName, indexed by surah number minus one,
            // so surah 1 reads element 0.
            if (!isSure(position))
                holder.title.setText(first_title + " " + getResources().getString(R.string.page) + " " + String.valueOf(numberPage.get(position)));
            else {
                holder.title.setText(first_title + " " + getResources().getString(R.string.sure) + " " + Prefs.sureName[numberPage.get(position) - 1]);
            }


            // The alternating row colors are set only outside selection mode.
            if (!mMultiSelector.isSelectable())
                if (position % 2 == 0)
                    holder.background.setBackgroundColor(Color.parseColor("#cefffa"));
                else
                    holder.background.setBackgroundColor(Color.parseColor("#acf4ed"));
        }

        @Override
        public int getItemCount() {
            return numberPage.size();
        }

        /**
         * Row holder registered with the shared MultiSelector; the row, the title, the play button
         * and the menu button all route through the same onClick and onLongClick.
         */
        public class MyViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {

            TextView title;
            ImageView play_btn;
            ImageView menu_btn;
            RelativeLayout background;


            public MyViewHolder(View itemView) {
                super(itemView, mMultiSelector);
                itemView.setLongClickable(true);
                itemView.setOnLongClickListener(this);
                itemView.setOnClickListener(this);

                title = (TextView) itemView.findViewById(R.id.title);
                title.setTypeface(setTypeface.getTypefaceIRANSANSRegular());

                play_btn = (ImageView) itemView.findViewById(R.id.play_btn);
                menu_btn = (ImageView) itemView.findViewById(R.id.menu_btn);
                background = (RelativeLayout) itemView.findViewById(R.id.background);

                play_btn.setOnClickListener(this);
                menu_btn.setOnClickListener(this);
                title.setOnClickListener(this);

                title.setLongClickable(true);
                title.setOnLongClickListener(this);

                itemView.findViewById(R.id.menu_btn_lay).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The cases dispatch on the clicked view's id, and getAdapterPosition indexes both
                // lists.
                switch (v.getId()) {
                    case R.id.play_btn:
                        // Tafsir rows open TafsirActivity with the file path; audio rows send an
                        // ACTION_VIEW intent with an audio MIME type to whatever player handles
                        // it.
                        if (path.equals("Tafsir")) {
                            Intent intent = new Intent(context, TafsirActivity.class);
                            intent.putExtra("path", pathFiles.get(this.getAdapterPosition()));
                            context.startActivity(intent);
                        } else {
                            Intent intentPlayer = new Intent();
                            intentPlayer.setAction(Intent.ACTION_VIEW);
                            File file = new File(pathFiles.get(this.getAdapterPosition()));
                            intentPlayer.setDataAndType(Uri.fromFile(file), "audio/*");
                            context.startActivity(intentPlayer);
                        }
                        break;
                    case R.id.menu_btn:
                    case R.id.menu_btn_lay:
                        //Creating the instance of PopupMenu
                        PopupMenu popup = new PopupMenu(context, v);
                        //Inflating the Popup using xml file
                        popup.getMenuInflater().inflate(R.menu.download_menu, popup.getMenu());

                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.delete:
                                        // notify true removes the row from the lists and refreshes
                                        // the adapter at once; a file that stays on disk keeps its
                                        // row and shows a message.
                                        if (!deleteFile(MyViewHolder.this.getAdapterPosition(), true))
                                            Toast.makeText(DownloadActivity.this, getResources().getString(R.string.sorry_dont_delete_file), Toast.LENGTH_LONG).show();
                                        break;
                                    case R.id.share:
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        if ("Tafsir".equals(path))
                                            share.setType("image/*");
                                        else
                                            share.setType("audio/*");
                                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathFiles.get(MyViewHolder.this.getAdapterPosition()))));
                                        startActivity(Intent.createChooser(share, "اشتراک گذاری") );
                                        break;

                                }
                                return true;
                            }
                        });

                        popup.show();//showing popup menu
                        break;
                    case R.id.title:
                        // In selection mode a title click toggles this row; when the count drops
                        // to zero, selection mode ends and the header hides.
                        if (mMultiSelector.isSelectable()) {
                            if (!mMultiSelector.getSelectedPositions().contains(this.getAdapterPosition()))
                                mMultiSelector.setSelected(this, true);
                            else
                                mMultiSelector.setSelected(this, false);

                            updateMenuText(mMultiSelector.getSelectedPositions().size());
                            if (mMultiSelector.getSelectedPositions().size() == 0) {
                                mMultiSelector.clearSelections();
                                mMultiSelector.setSelectable(false);
                                showMenu(false);
                            }
                        } else {
                            // Outside selection mode, page files open QuranActivityPage at that
                            // page, and surah files open QuranActivity at the surah's first aye.
                            if (!isSure(this.getAdapterPosition())) {
                                Intent intent = new Intent(context, QuranActivityPage.class);
                                intent.putExtra("page", numberPage.get(this.getAdapterPosition()));
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, QuranActivity.class);
                                intent.putExtra("SureMode", true);
                                intent.putExtra("SureNumber", numberPage.get(this.getAdapterPosition()));
                                intent.putExtra("AyeNumber", 1);
                                context.startActivity(intent);
                            }
                        }
                        break;
                    // Other views, such as the row itself, toggle selection only while in
                    // selection mode; otherwise the click does nothing.
                    default:
                        if (mMultiSelector.isSelectable()) {
                            if (!mMultiSelector.getSelectedPositions().contains(this.getAdapterPosition()))
                                mMultiSelector.setSelected(this, true);
                            else
                                mMultiSelector.setSelected(this, false);

                            updateMenuText(mMultiSelector.getSelectedPositions().size());
                            if (mMultiSelector.getSelectedPositions().size() == 0) {
                                mMultiSelector.clearSelections();
                                mMultiSelector.setSelectable(false);
                                showMenu(false);
                            }
                        }
                }

            }

            @Override
            public boolean onLongClick(View v) {
                // Starts selection mode with this row selected and the header count at 1; when
                // already selecting it returns false, so the event is not consumed.
                if (!mMultiSelector.isSelectable()) {
                    mMultiSelector.setSelectable(true);
                    mMultiSelector.setSelected(this, true);
                    showMenu(true);
                    updateMenuText(1);
                    return true;
                } else
                    return false;
            }
        }

    }
}
