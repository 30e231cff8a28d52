/*
 * Holds an hour and minute pair that the alarm code turns into a time of day. Both value
 * constructors pass through one minute carry.
 */
package ir.cyrenex.khatm.database.moudle;

public class Time {

    private int hour;
    private int min;

    public Time() {
    }

    public Time(int mHour, int mMin) {

        setTimes(mHour, mMin);
    }

    /**
     * Needs at least four digits once colons are removed: "09:30" becomes "0930", giving hour 9
     * and minute 30.
     */
    public Time(String hourmin) {

        hourmin= hourmin.replace(":","");
        String mHour=hourmin.substring(0,2);
        String mMin=hourmin.substring(2,4);

            setTimes(Integer.parseInt(mHour), Integer.parseInt(mMin));
    }


    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }


    public String getHourMin() {
        return hour +":"+min;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * Carries one hour only: 20 and 100 give 21:40, while a minute sum of 120 or more leaves
     * minutes at 60 or above.
     */
    private void setTimes(int mHour, int mMin) {

        int hour=mHour;
        int min=mMin;

        if (min >= 60) {
            hour++;
            min = min - 60;
        }

        this.hour = hour;
        this.min = min;
    }

}
