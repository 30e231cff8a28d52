/*
 * Loads TrueType fonts from assets/fonts by name and applies them to single views or to whole view
 * trees. A static map keeps each loaded Typeface for the life of the process, so every instance
 * reuses fonts loaded by any other. Named getters pick fixed font files. getTypefaceMcsSwerAlQuran
 * builds a numbered file name, and the set methods find a view by id, set its typeface and return
 * it so callers can keep using it.
 */
package ir.cyrenex.khatm.prefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads the app's fonts from assets/fonts and applies them to views.
 */
public class setTypeface {

    /** Typefaces already loaded, by file name, so each font file is read once. */
    private static HashMap<String, Typeface> typefaces = new HashMap<>();
    /**
     * Context used by the named getters to reach the assets.
     */
    Context context;

    public setTypeface(Context context) {
        this.context = context;
    }

    /**
     * Checks the shared cache first. On a miss it reads fonts/<name>.ttf and stores the result, so
     * later calls with the same name skip the asset read.
     */
    private static Typeface getTypeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    public Typeface getTypefaceBadrRegular() {
        return getTypeface(context, "BadrRegular");
    }

    public Typeface getTypefaceArabicRegular() {
        return getTypeface(context, "ArabicRegular");
    }

    public Typeface getTypefaceArabiAdobi() {
        return getTypeface(context, "ArabiAdobi");
    }

    public Typeface getTypefaceIRANSANSRegular() {
        return getTypeface(context, "IRANSansRegular");
    }

    public Typeface getTypefaceIRANSANSMedium() {
        return getTypeface(context, "IRANSansMedium");
    }

    public Typeface getTypefaceAL_QURAN() {
        return getTypeface(context, "AL_QURAN");
    }

    /** Sura-title font number, as Prefs.getSureNameTypeFaceNumber gives it. */
    public Typeface getTypefaceMcsSwerAlQuran(Context context, int number) {
        // Uses the passed context, not the field. For example, number 2 loads
        // fonts/McsSwerAlQuran2.ttf, the font Prefs.getSureNameTypeFaceNumber gives for sura
        // indexes 57 to 113.
        return getTypeface(context, "McsSwerAlQuran" + number);
    }

    public TextView setTextViewByActivity(Activity activity, Typeface typeface, int id) {
        // Cast assumes the id refers to a TextView or a subclass such as EditText.
        // SureMenuActivity relies on this when it casts the result back to EditText.
        TextView textView = (TextView) activity.findViewById(id);
        textView.setTypeface(typeface);
        return textView;
    }

    public Button setButtonByActivity(Activity activity, Typeface typeface, int id) {
        Button button = (Button) activity.findViewById(id);
        button.setTypeface(typeface);
        return button;
    }

    /** Sets the typeface of every TextView (buttons too) in the tree under view. */
    public void setAllTextViewInView(Context context, Typeface typeface, View view) {
        // Button and EditText extend TextView, so they take this branch. A TextView is never
        // recursed into.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first over each child, so nested layouts get the typeface at any depth.
                setAllTextViewInView(context, typeface, group.getChildAt(i));
            }
        }
    }
}
