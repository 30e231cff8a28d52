/*
 * Lists every sura name in a RecyclerView and narrows it as the user types in the search field.
 * Tapping a row opens QuranActivity in sura mode at verse 1, using the sura number worked out from
 * the adapter's position mapping.
 */
package ir.cyrenex.khatm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.adapters.SureMenuAdapter;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;

import java.util.Arrays;

/**
 * The 114 suras, narrowed by the search field; a row opens its sura in QuranActivity.
 */
public class SureMenuActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SureMenuAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sure_menu);
        setTypeface setTypeface = new setTypeface(this);
        // The cast back to EditText works because setTextViewByActivity returns the found view
        // itself, typed as TextView.
        EditText etSearch = (EditText) setTypeface.setTextViewByActivity(this, setTypeface.getTypefaceIRANSANSRegular(), R.id.search);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both lists come from the same array, since Prefs.SureNameCode is assigned sureName.
        adapter = new SureMenuAdapter(this, Arrays.asList(Prefs.sureName), Arrays.asList(Prefs.SureNameCode));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A listener is set whenever a row is attached. A recycled row gets a new one that
                // replaces the old, so each row has exactly one.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is the row's position in the list as currently shown, which after
                        // filtering can differ from its place among all suras.
                        int position = recyclerView.getChildAdapterPosition(v);
                        Intent intent = new Intent(SureMenuActivity.this, QuranActivity.class);
                        intent.putExtra("SureMode", true);
                        // Adds 1 to the index the adapter returns for this position, so index 0
                        // becomes sura 1 and index 113 becomes sura 114.
                        intent.putExtra("SureNumber", adapter.getPositionOfFilteredList(position) + 1);
                        intent.putExtra("AyeNumber", 1);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit. Android's Filter.filter does the work off the UI thread
                // and publishes the result later, so the list can lag a keystroke behind.
                adapter.getFilter().filter(s.toString());
            }
        });
    }
}
