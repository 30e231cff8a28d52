/*
 * Holds one verse: its text, its translation, its own ID and its sura's ID. The four-argument
 * constructor sets those fields at once, while the empty one leaves them null for the setters to
 * fill. getAye and setAye read and write the verse text. Page stores these objects and AyeAdapter
 * reads them for each row.
 */
package ir.cyrenex.khatm.Moudle;

public class Aye {
    private Integer AyeID;
    private Integer SureID;
    private String Ayat;
    private String Tarjome;
    private Integer PageID;

    public Aye(String Ayat, String Tarjome, Integer AyeID, Integer SureID) {
        this.Ayat = Ayat;
        this.Tarjome = Tarjome;
        this.AyeID = AyeID;
        this.SureID = SureID;
    }

    public Aye() {

    }

    public void setSureID(Integer SureID) {
        this.SureID = SureID;
    }

    public void setAye(String Ayat) {
        this.Ayat = Ayat;
    }

    public void setTarjome(String Tarjome) {
        this.Tarjome = Tarjome;
    }

    public void setAyeID(Integer AyeID) {
        this.AyeID = AyeID;
    }

    public Integer getAyeID() {
        return AyeID;
    }


    public Integer getSureID() {
        return SureID;
    }


    public String getAye() {
        return Ayat;
    }

    public String getTarjome() {
        return Tarjome;
    }

    public Integer getPageID() {
        return PageID;
    }


}
