/*
 * Binds the verses of one Page to RecyclerView rows; each row shows the verse text and its
 * translation, both ending with the verse number in Arabic-Indic digits. The constructor loads the
 * typefaces once and every holder shares them. Font choice, text size and whether translations
 * show are read from the "Setting" preferences when a holder is made and again on every bind, so a
 * changed setting takes effect on rebinding without new holders. Rows alternate between two
 * background colours by position parity.
 */
package ir.cyrenex.khatm.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.cyrenex.khatm.Moudle.Page;
import ir.cyrenex.khatm.R;
import ir.cyrenex.khatm.prefs.setTypeface;

public class AyeAdapter extends RecyclerView.Adapter<AyeAdapter.AyeHolder> {

    Page page;
    Context context;

    Typeface typefaceAye;
    Typeface typefaceAyeAdobe;
    Typeface typefaceTarjome;


    public AyeAdapter(Context context, Page page) {
        this.context = context;
        this.page = page;

        typefaceAye = new setTypeface(context).getTypefaceArabicRegular();
        typefaceAyeAdobe = new setTypeface(context).getTypefaceArabiAdobi();
        typefaceTarjome = new setTypeface(context).getTypefaceIRANSANSRegular();

    }


    @Override
    public AyeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aye, parent, false);
        return new AyeHolder(itemView);
    }

    @Override

    public void onBindViewHolder(AyeHolder holder, int position) {


        // getAyeID is unboxed to int here, so every Aye on the page must carry an ID.
        int ayeNumber = page.getAye(position).getAyeID();

        String ayeStringNumber = convertNumber(String.valueOf(ayeNumber));

        // For verse ID 12 the row shows the verse text followed by " (١٢)", and the translation
        // gets the same suffix.
        holder.tvAye.setText(page.getAye(position).getAye().concat(" (" + ayeStringNumber + ")"));
        holder.tvTarjome.setText(page.getAye(position).getTarjome().concat(" (" + ayeStringNumber + ")"));

        // Tests the lowest bit, so positions 0, 2, 4 get the first colour and odd positions the
        // second.
        if ((position & 1) == 0) {
            holder.bg.setBackgroundColor(Color.parseColor("#c2fffa"));
        } else {
            holder.bg.setBackgroundColor(Color.parseColor("#a4f3ec"));
        }

        SharedPreferences pref = context.getSharedPreferences("Setting", context.MODE_PRIVATE);

        // When the keys are absent, the size defaults to 28, translations are shown and the font
        // index below defaults to 0.
        int fontsize = pref.getInt("SizeFont", 28);
        boolean isDisTarjome = pref.getBoolean("displayAye", true);


        if (isDisTarjome) {
            holder.tvTarjome.setVisibility(View.VISIBLE);
        } else {
            holder.tvTarjome.setVisibility(View.GONE);
        }
        // A size of zero or less skips this block and leaves the sizes and verse typeface set when
        // the holder was made. The translation is 14 smaller: the default 28 gives 14.
        if (fontsize > 0) {
            holder.tvAye.setTextSize(fontsize);
            int tarjomeSize = fontsize;
            tarjomeSize -= 14;
            holder.tvTarjome.setTextSize(tarjomeSize);

            // Font value 1 selects the Adobe typeface; any other value, including the default 0,
            // uses the regular Arabic one.
            switch (pref.getInt("font",0)) {
                case 1:
                    holder.tvAye.setTypeface(typefaceAyeAdobe);
                    break;
                default:
                    holder.tvAye.setTypeface(typefaceAye);
                    break;

            }

        }
    }

    /**
     * Swaps each ASCII digit for the Arabic-Indic digit at the same index and leaves other
     * characters as they are, so "12" becomes "١٢". Its input here comes from String.valueOf on an
     * int, so only digits and a possible minus sign occur.
     */
    private String convertNumber(String str) {
        char[] arabicChars = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
        StringBuilder builder = new StringBuilder();
        int i;
        for (i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                builder.append(arabicChars[str.charAt(i) - '0']);
            } else {
                builder.append(str.charAt(i));
            }
        }
        return builder.toString();
    }

    @Override
    public int getItemCount() {
        Log.i("INAAITE", "getitemcount Called");
        return page.getAyeCount();
    }

    /**
     * Inner, not static, so it can read the adapter's context and typefaces. At creation it
     * applies the same settings that onBindViewHolder applies again later.
     */
    public class AyeHolder extends RecyclerView.ViewHolder {

        RelativeLayout bg;
        TextView tvAye;
        TextView tvTarjome;

        public AyeHolder(View itemView) {
            super(itemView);
            Log.i("INAAITE", "AyeHolder Called");
            bg = (RelativeLayout) itemView.findViewById(R.id.root_aye);

            tvAye = (TextView) itemView.findViewById(R.id.aye);
            tvAye.setTypeface(typefaceAye);
            tvTarjome = (TextView) itemView.findViewById(R.id.tarjome);

            SharedPreferences pref = context.getSharedPreferences("Setting", context.MODE_PRIVATE);

            switch (pref.getInt("font",0)) {
                case 1:
                    tvAye.setTypeface(typefaceAyeAdobe);
                    break;
                default:
                    tvAye.setTypeface(typefaceAye);
                    break;
            }

            tvTarjome.setTypeface(typefaceTarjome);


            int fontsize = pref.getInt("SizeFont", 28);
            if (fontsize > 0) {
                tvAye.setTextSize(fontsize);
                int tarjomeSize = fontsize;
                tarjomeSize -= 14;
                tvTarjome.setTextSize(tarjomeSize);
            }
        }
    }

    public Page getPage() {
        return page;
    }
}
