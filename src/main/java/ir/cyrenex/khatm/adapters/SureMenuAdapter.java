/*
 * Lists the 114 suras as a filterable RecyclerView. FilteredList holds indices into the full lists
 * and starts as 0 to 113. The filter rebuilds it by matching against the names in OrginalList.
 * Each row then shows Charecters at its index, in the typeface Prefs gives for that index. Callers
 * map a shown row back to its sura through getPositionOfFilteredList.
 */
package ir.cyrenex.khatm.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.prefs.setTypeface;

import java.util.ArrayList;
import java.util.List;

public class SureMenuAdapter extends RecyclerView.Adapter<SureMenuAdapter.MyViewHolder> implements Filterable {

    Context context;
    List<String> Charecters;
    List<String> OrginalList;
    List<Integer> FilteredList;
    setTypeface setTypeface;
    Prefs Prefs;


    public SureMenuAdapter(Context context, List<String> sureArray, List<String> charecters) {
        this.context = context;

        this.OrginalList = sureArray;
        this.FilteredList = new ArrayList<>();
        // The count 114 is fixed here and in performFiltering, so both lists passed in need at
        // least 114 entries.
        for (int i = 0; i < 114; i++) {
            FilteredList.add(i);

        }

        this.Charecters = charecters;

        setTypeface = new setTypeface(context);


        Prefs = new Prefs();
    }

    /**
     * After a filter leaves indices [1, 35], row 1 maps to sura index 35.
     */
    public int getPositionOfFilteredList(int position) {
        return FilteredList.get(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suremenu, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Both typeface and text are chosen by the sura index stored at this row, not by the row
        // position.
        holder.button.setTypeface(setTypeface.getTypefaceMcsSwerAlQuran(context, Prefs.getSureNameTypeFaceNumber(FilteredList.get(position))));
        holder.button.setText(Charecters.get(FilteredList.get(position)));
    }

    @Override
    public int getItemCount() {
        return FilteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                Log.d("SuremEnuLog", "**** PUBLISHING RESULTS for: " + constraint);
                // performFiltering runs on a worker thread and this method on the UI thread. The
                // list is swapped here and notifyDataSetChanged redraws, so rows and getItemCount
                // change together.
                FilteredList = (List<Integer>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = constraint.toString();
                FilterResults results = new FilterResults();
                int count = 114;
                final ArrayList<Integer> nlist = new ArrayList<>();

                String filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = "سوره ".concat(OrginalList.get(i));
                    // The query is split on single spaces. A sura matches only when every piece
                    // occurs as a substring of its name with the fixed prefix in front, so a query
                    // that includes that prefix still matches. An empty query yields one empty
                    // piece, which every name contains, so all 114 return.
                    String[] stringList = filterString.split(" ");
                    boolean allWordsFound = true;
                    for (String word : stringList) {

                        if (!filterableString.contains(word)) {
                            allWordsFound = false;
                        }
                    }
                    if (allWordsFound) {
                        nlist.add(i);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
                return results;
            }
        };
    }

    /**
     * text_sure gets its typeface and size once here. The button's typeface set here is replaced
     * on each bind by the per-sura one.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView button;

        public MyViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btn_sure);
            TextView text_sure = itemView.findViewById(R.id.text_sure);
            text_sure.setTypeface(setTypeface.getTypefaceAL_QURAN());
            text_sure.setTextSize(30);

            button.setTypeface(setTypeface.getTypefaceIRANSANSRegular());
            button.setTextSize(30);

        }
    }
}
