/*
 * Models a reply holding a status, a method name and a list of user records whose IDs and names
 * are strings.
 */
package ir.cyrenex.khatm.Moudle;

import java.util.List;

public class QuranAPI {

    String status;
    String method;
    List<answer> answer;

    class answer {
        String user_id;
        String user_name;
        String frist_name;
        String last_name;
        String user_android_app_id;
        String user_telegram_id;

    }

}
