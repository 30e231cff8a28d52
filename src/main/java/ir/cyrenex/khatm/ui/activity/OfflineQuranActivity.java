/*
 * Runs a screen with two buttons: one opens SureMenuActivity and the other shows a dialog for
 * picking a page by typed number or by sura name, which then starts QuranActivityPage with "page"
 * and, when the spinner set the page, "SureID". The text box and the sura spinner update each
 * other, and the flags spinnerFixed and editingTextBox decide which one is the source so that
 * neither writes back over the other. A checkbox shows a preview of the first or last aye of the
 * chosen page, found through PagesQuran and read through DataBaseHelper. onCreate wires every view
 * and listener before the dialog is created, and all later callbacks rely on those fields.
 */
package ir.cyrenex.khatm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.DataBaseHelper;
import ir.cyrenex.khatm.prefs.PagesQuran;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;

import java.io.IOException;
import java.util.HashMap;

public class OfflineQuranActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * The sureName array read through this instance labels the sura spinner, so index i holds sura
     * number i + 1.
     */
    Prefs Prefs;
    Button btn1, btn2, btn3, btn4;
    AlertDialog.Builder builder;
    AlertDialog alert;
    EditText etPage;
    CheckBox checkBox;
    Spinner spinner, spinnerLastAye;
    /**
     * spinnerFixed is true when the spinner last set the page and false after the text box is
     * clicked; editingTextBox is true once the text box has changed and false after the closed
     * spinner is tapped.
     */
    boolean spinnerFixed, editingTextBox;
    PagesQuran pagesQuran;
    HashMap<String, Integer> infoPage;
    ImageView imageIcon;
    /**
     * Label colors for the checkbox and tv5, switched by setEnableCheckBox.
     */
    int desabledColor = Color.parseColor("#C6C6C6");
    int enabledColor = Color.parseColor("#020202");
    TextView tv5, AyeTv, TarjomeTv;
    LinearLayout layoutAyePage;
    /**
     * Chooses the start pair or the end pair of the page for the preview; true matches position 0
     * of spinnerLastAye.
     */
    boolean firstAye = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_page);

        imageIcon = (ImageView) findViewById(R.id.imageView);
        Glide.with(this).load(R.drawable.slimi_under_button).into((ImageView) findViewById(R.id.imageView4));

        setTypeface setTypeface = new setTypeface(this);
        Prefs = new Prefs();

        // The helper finds each button by id and applies the typeface before the listeners are
        // attached.
        btn1 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button1);
        btn2 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button2);
        btn3 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button3);
        btn4 = setTypeface.setButtonByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.button4);

        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        setIconPage(R.drawable.offline_quran_logo_page);

        Resources res = getResources();
        // Two titles make only btn1 and btn2 visible and labeled, matching the two cases handled
        // in onClick.
        setTitleOfButtons(res.getString(R.string.sure_by_sure), res.getString(R.string.page_by_page));

        if (pagesQuran == null) {
            pagesQuran = new PagesQuran();
        }

        // Inflated with no parent because the AlertDialog hosts it; the typeface is applied to
        // every TextView inside it.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_select_page, null);
        setTypeface.setAllTextViewInView(this, setTypeface.getTypefaceIRANSANSRegular(), dialoglayout);

        builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);

        builder.setPositiveButton(R.string.go_to_page, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                Intent intent3 = new Intent(OfflineQuranActivity.this, QuranActivityPage.class);

                // SureID is spinner position + 1, so position 0 sends 1. The page is always sent,
                // already clamped by getPage.
                if (spinnerFixed) {
                    intent3.putExtra("SureID", spinner.getSelectedItemPosition() + 1);
                }
                intent3.putExtra("page", getPage());
                startActivity(intent3);
            }
        });

        //Initial Dialog Component
        etPage = (EditText) dialoglayout.findViewById(R.id.editText);
        checkBox = (CheckBox) dialoglayout.findViewById(R.id.checkBox);
        spinner = (Spinner) dialoglayout.findViewById(R.id.spinner);
        spinnerLastAye = (Spinner) dialoglayout.findViewById(R.id.spinner2);
        tv5 = (TextView) dialoglayout.findViewById(R.id.textView5);
        layoutAyePage = (LinearLayout) dialoglayout.findViewById(R.id.aye_of_page);
        AyeTv = (TextView) layoutAyePage.getChildAt(0);
        TarjomeTv = (TextView) layoutAyePage.getChildAt(1);

        // Position p of this adapter stands for sura p + 1 everywhere it is used.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Prefs.sureName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(setTypeface.getTypefaceIRANSANSRegular());
                // Tapping the closed spinner clears editingTextBox before opening the dropdown, so
                // the next pick again drives the text box.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editingTextBox = false;
                        spinner.performClick();
                    }
                });
                // While the text box is the source, the closed label lists every sura on the page
                // instead of the selected item. Equal start and end give one name; a gap of 2
                // gives three names, e.g. start 5 and end 7 read indexes 4, 5 and 6; any other gap
                // gives StartSure and the sura after it.
                if (editingTextBox) {
                    int page = getPage();
                    infoPage = pagesQuran.getInfoByPage(page);
                    if ((infoPage.get("EndSure").intValue() == infoPage.get("StartSure").intValue())) {
                        ((TextView) v).setText(Prefs.sureName[infoPage.get("StartSure") - 1]);//Change text
                    } else if (infoPage.get("EndSure").intValue() - infoPage.get("StartSure").intValue() == 2) {
                        ((TextView) v).setText(Prefs.sureName[infoPage.get("StartSure").intValue() - 1] + " - " +
                                Prefs.sureName[infoPage.get("StartSure").intValue()] + " - " +
                                Prefs.sureName[infoPage.get("StartSure").intValue() + 1]);
                    } else {
                        ((TextView) v).setText(Prefs.sureName[infoPage.get("StartSure").intValue() - 1] + " - " +
                                Prefs.sureName[infoPage.get("StartSure").intValue()]);
                    }
                }

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                // Set the typeface of drop down items
                ((TextView) v).setTypeface(setTypeface.getTypefaceIRANSANSRegular());

                // Return the view
                return v;
            }
        };

        // Two fixed entries: position 0 selects the page's first aye and position 1 its last aye.
        final ArrayAdapter<String> dataAdapterSpinnerLastAye = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[]{"اولین آیه", "آخرین آیه"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(setTypeface.getTypefaceIRANSANSRegular());
                ((TextView) v).setTextSize(14);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                // Set the typeface and text size of drop down items
                ((TextView) v).setTypeface(setTypeface.getTypefaceIRANSANSRegular());
                ((TextView) v).setTextSize(14);
                // Return the view
                return v;
            }
        };

        spinnerLastAye.setAdapter(dataAdapterSpinnerLastAye);
        spinnerLastAye.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    firstAye = true;
                } else firstAye = false;
                // Refreshes the preview for the new choice; getAyeOfPage does nothing while the
                // preview is hidden.
                getAyeOfPage(getPage());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections are ignored while the text box is the source, because
                // afterTextChanged calls setSelection and would otherwise overwrite the typed
                // page. Here setText fires the TextWatcher, and beforeTextChanged sets
                // editingTextBox, while afterTextChanged skips its work because spinnerFixed is
                // already true.
                if (editingTextBox == false) {
                    spinnerFixed = true;
                    int page = pagesQuran.getNumPageForSure(position + 1);
                    etPage.setText(page + "");
                    getAyeOfPage(page);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        etPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the box makes the typed page the source, so afterTextChanged syncs the
                // spinner and the dialog leaves out SureID.
                spinnerFixed = false;
            }
        });

        etPage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs for programmatic setText as well, so any change, including one from the
                // spinner, marks the text box as the source.
                editingTextBox = true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!spinnerFixed) {
                    // Empty text selects the first sura and leaves the preview as it is.
                    if (etPage.getText().toString() == null || etPage.getText().toString().equals("")) {
                        spinner.setSelection(0);
                        return;
                    }

                    // Up to three characters are read as a page through getPage, which clamps
                    // them. Longer input selects index 113 and does not refresh the preview.
                    if (etPage.getText().toString().length() <= 3) {
                        int page = getPage();
                        int sureID;
                        infoPage = pagesQuran.getInfoByPage(page);
                        // A page starting at aye 1 selects its start sura, a page spanning three
                        // suras selects the middle one, and any other page selects its end sura.
                        // For example, StartSure 2 with StartAye 5 and EndSure 3 gives sureID 3,
                        // which is selection 2.
                        if (infoPage.get("StartAye") == 1) {
                            sureID = infoPage.get("StartSure");
                        } else if (infoPage.get("EndSure").intValue() - infoPage.get("StartSure").intValue() == 2) {
                            sureID = infoPage.get("StartSure").intValue() + 1;
                        } else {
                            sureID = infoPage.get("EndSure");
                        }
                        // This fires onItemSelected, which returns early because editingTextBox is
                        // true.
                        spinner.setSelection(sureID - 1);

                        getAyeOfPage(page);
                    } else {
                        spinner.setSelection(113);
                    }
                }
            }

        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking loads the preview at once, because updates were skipped while it was
                // hidden.
                setEnableCheckBox(isChecked);
                if (isChecked) {
                    getAyeOfPage(getPage());
                }
            }
        });

        alert = builder.create();
        // Starts unchecked: the preview is hidden, spinnerLastAye is disabled and the labels are
        // grey.
        setEnableCheckBox(false);
    }

    /**
     * Sets the text of the first n buttons for n from 1 to 4; any other count changes nothing.
     */
    public void setTitleOfButtons(String... titleOfButtons) {
        int countButtons = titleOfButtons.length;
        setButtonsVisability(countButtons);
        if (countButtons == 1) {
            btn1.setText(titleOfButtons[0]);

        } else if (countButtons == 2) {
            btn1.setText(titleOfButtons[0]);
            btn2.setText(titleOfButtons[1]);

        } else if (countButtons == 3) {
            btn1.setText(titleOfButtons[0]);
            btn2.setText(titleOfButtons[1]);
            btn3.setText(titleOfButtons[2]);

        } else if (countButtons == 4) {
            btn1.setText(titleOfButtons[0]);
            btn2.setText(titleOfButtons[1]);
            btn3.setText(titleOfButtons[2]);
            btn4.setText(titleOfButtons[3]);
        }
    }

    /**
     * Only ever sets VISIBLE and never hides a button, so buttons outside the count keep the
     * visibility from the layout.
     */
    private void setButtonsVisability(int num) {
        if (num == 1) {
            btn1.setVisibility(View.VISIBLE);

        }
        if (num == 2) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);

        }
        if (num == 3) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);

        }
        if (num == 4) {
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
            btn4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // button3 and button4 have no action here.
        switch (v.getId()) {
            case R.id.button1:
                Intent intent = new Intent(this, SureMenuActivity.class);
                startActivity(intent);
                break;
            case R.id.button2:
                // The same dialog instance is reused, so its inputs keep their previous values
                // between showings.
                alert.show();
                break;
        }
    }

    private void setIconPage(int drawable) {
        imageIcon.setImageResource(drawable);
    }

    /**
     * The layout's visibility set here is also the flag that getVisablityOfAye reads to allow
     * preview loading.
     */
    private void setEnableCheckBox(boolean isChecked) {
        spinnerLastAye.setEnabled(isChecked);
        if (isChecked) {
            checkBox.setTextColor(enabledColor);
            tv5.setTextColor(enabledColor);
            layoutAyePage.setVisibility(View.VISIBLE);
        } else {
            checkBox.setTextColor(desabledColor);
            tv5.setTextColor(desabledColor);
            layoutAyePage.setVisibility(View.GONE);
        }
    }

    private boolean getVisablityOfAye() {
        return layoutAyePage.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes StartSure/StartAye or EndSure/EndAye according to firstAye, then makes a new helper
     * and calls createDataBase before each query. On IOException the trace is printed and both
     * texts keep their old values.
     */
    private void getAyeOfPage(int page) {
        if (getVisablityOfAye()) {
            HashMap<String, Integer> info = pagesQuran.getInfoByPage(page);
            int SureID;
            int AyeID;
            if (firstAye) {
                SureID = info.get("StartSure");
                AyeID = info.get("StartAye");
            } else {
                SureID = info.get("EndSure");
                AyeID = info.get("EndAye");
            }

            DataBaseHelper myDbHelper = new DataBaseHelper(OfflineQuranActivity.this);
            try {
                myDbHelper.createDataBase();
                HashMap<String, String> hashMap = myDbHelper.getOnlyOneAye(SureID, AyeID);

                AyeTv.setText(hashMap.get("ArabicAye"));
                TarjomeTv.setText(hashMap.get("FarsiAye"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty text gives 1, and typed values are clamped to the range 1 to 604, e.g. "700" becomes
     * 604 and "0" becomes 1; more than three digits is past the last page, as in afterTextChanged.
     */
    private int getPage() {
        int page = 1;
        if (etPage.getText().toString() != null && !etPage.getText().toString().equals("") && etPage.getText().toString().length() > 0) {
            page = etPage.getText().toString().length() > 3 ? 604 : Integer.parseInt(etPage.getText().toString());
            if (page > 604) {
                page = 604;
            } else if (page <= 0) {
                page = 1;
            }
        }
        return page;
    }
}
