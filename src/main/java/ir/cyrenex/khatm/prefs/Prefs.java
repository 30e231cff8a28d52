package ir.cyrenex.khatm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import ir.cyrenex.khatm.R;

import java.util.Locale;

/**
 * The app's stored settings (user id, first run, last requested page, last reading time,
 * language) in SharedPreferences, the sura names and the khatm server's request and error texts.
 */
public class Prefs {

    public static String pathDownloads = Environment.getExternalStorageDirectory() + "/KhatmGhoran";

    public static final String[] sureName = {
            "الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام",
            "الأعراف", "الأنفال", "التوبة", "يونس", "هود", "يوسف",
            "الرعد", "ابراهيم", "الحجر", "النحل", "الإسراء", "الكهف",
            "مريم", "طه", "الأنبياء", "الحج", "المؤمنون", "النور",
            "الفرقان", "الشعراء", "النمل", "القصص", "العنكبوت", "الروم",
            "لقمان", "السجدة", "الأحزاب", "سبإ", "فاطر", "يس",
            "الصافات", "ص", "الزمر", "غافر", "فصلت", "الشورى",
            "الزخرف", "الدخان", "الجاثية", "الأحقاف", "محمد", "الفتح",
            "الحجرات", "ق", "الذاريات", "الطور", "النجم", "القمر",
            "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة",
            "الصف", "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم",
            "الملك", "القلم", "الحاقة", "المعارج", "نوح", "الجن",
            "المزمل", "المدثر", "القيامة", "الانسان", "المرسلات", "النبإ",
            "النازعات", "عبس", "التكوير", "الإنفطار", "المطففين", "الإنشقاق",
            "البروج", "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد",
            "الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق",
            "القدر", "البينة", "الزلزلة", "العاديات", "القارعة", "التكاثر",
            "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر",
            "الكافرون", "النصر", "المسد", "الإخلاص", "الفلق", "الناس"
    };

    /**
     * Sura names as drawn in the sura-title fonts; the stand-in fonts hold plain letters, so each
     * entry is the name itself.
     */
    public static final String[] SureNameCode = sureName;

    /** How many sura names each sura-title font holds. */
    private static final int SURE_NAMES_PER_FONT = 57;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    /** The id the server gave at registration, or null when the user has not registered. */
    public static String getUserID(Context context) {
        return getPrefs(context).getString("user_id", null);
    }

    public static void setUserID(Context context, String userID) {
        getPrefs(context).edit().putString("user_id", userID).apply();
    }

    public static boolean getIsFirstTime(Context context) {
        return getPrefs(context).getBoolean("is_first_time", true);
    }

    public static void setIsFirstTimeToFalse(Context context) {
        getPrefs(context).edit().putBoolean("is_first_time", false).apply();
    }

    /** The page the server gave on the last request; 0 once it was ended or cancelled. */
    public static int getLastRequestPage(Context context) {
        return getPrefs(context).getInt("last_request_page", 0);
    }

    public static void setLastRequestPage(Context context, int page) {
        getPrefs(context).edit().putInt("last_request_page", page).apply();
    }

    public static void setLastTimeReading(Context context) {
        getPrefs(context).edit().putLong("last_time_reading", System.currentTimeMillis()).apply();
    }

    /** Whole days since setLastTimeReading; never set counts from 1970, so as long ago. */
    public static int getDaysNotReading(Context context) {
        long last = getPrefs(context).getLong("last_time_reading", 0);
        return (int) ((System.currentTimeMillis() - last) / (24 * 60 * 60 * 1000L));
    }

    /** "fa" (the default) or "en". */
    public static String getLanguage(Context context) {
        return getPrefs(context).getString("language", "fa");
    }

    public static void setLanguage(Context context, String language) {
        getPrefs(context).edit().putString("language", language).apply();
    }

    /** Makes the stored language the locale of the app's resources. */
    public static void applyLanguage(Context context) {
        Locale locale = new Locale(getLanguage(context));
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Number of the sura-title font (1 or 2) that holds the name of the sura at index 0 to 113. */
    public static int getSureNameTypeFaceNumber(int index) {
        return index / SURE_NAMES_PER_FONT + 1;
    }

    /** The request for the user's held page: {"method", "user_id", "page_number"}. */
    public static String getJSONObjectMethods_termination(String method, Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            json.put("user_id", getUserID(context));
            json.put("page_number", getLastRequestPage(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /** The text for an error code of the khatm server, or null for an unknown code. */
    public static String getDescForCodeError(int code, Context context) {
        switch (code) {
            case 1:
                return context.getString(R.string.error_code_bad_request);
            case 2:
                return context.getString(R.string.error_code_unknown_user);
            case 3:
                return context.getString(R.string.error_code_no_page);
            case 4:
                return context.getString(R.string.error_code_no_free_page);
            default:
                return null;
        }
    }
}
