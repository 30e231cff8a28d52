/*
 * Builds one page of the Quran reader as a vertical RecyclerView of ayes. The page number picks a
 * PagesQuran entry, DataBaseHelper loads that page's ayes, and AyeAdapter shows them. The fragment
 * reads QuranActivityPage's static SureID and AyeID to pick a starting aye, and writes back
 * through the static UpdateSureAndPage while scrolling. That shared static state links every page
 * to its host.
 */
package ir.cyrenex.khatm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.cyrenex.khatm.Moudle.Page;
import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.adapters.AyeAdapter;
import ir.cyrenex.khatm.prefs.DataBaseHelper;
import ir.cyrenex.khatm.prefs.PagesQuran;
import ir.cyrenex.khatm.ui.activity.QuranActivityPage;

import java.io.IOException;

/**
 * One page of QuranActivityPage's pager: position num shows page num + 1.
 */
public class QuranFragment extends Fragment {

    public QuranFragment() {
    }

    /**
     * Arguments rather than a field carry the position, since a recreated fragment gets its
     * arguments back through the empty constructor.
     */
    public QuranFragment(int num) {
        Bundle args = new Bundle();
        args.putInt("num", num);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int pageNumber = getArguments().getInt("num") + 1;
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_quran, container, false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        DataBaseHelper myDbHelper = new DataBaseHelper(getActivity().getApplicationContext());
        try {
            // Called on every page build before the query; an IOException is only printed, and the
            // query still runs.
            myDbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Page page = myDbHelper.getQuran(new PagesQuran().getInfoByPage(pageNumber));
        recyclerView.setAdapter(new AyeAdapter(getActivity().getApplicationContext(), page));

        // Opened on a sura: start at its aye on the page that holds it.
        for (int i = 0; i < page.getAyeCount(); i++) {
            // Only an aye matching both ids moves the list; on pages without it the list stays at
            // the top.
            if (page.getAye(i).getSureID() == QuranActivityPage.SureID && page.getAye(i).getAyeID() == QuranActivityPage.AyeID) {
                recyclerView.scrollToPosition(i);
            }
        }

        // The page on screen keeps the header's sura in step with its top aye.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = linearLayoutManager.findFirstVisibleItemPosition();
                // The visibility hint keeps neighbouring pages the pager has built off screen from
                // overwriting the header; first is -1 when no row is laid out yet.
                if (getUserVisibleHint() && first >= 0) {
                    QuranActivityPage.UpdateSureAndPage(page.getAye(first).getSureID(), pageNumber);
                }
            }
        });
        return recyclerView;
    }
}
