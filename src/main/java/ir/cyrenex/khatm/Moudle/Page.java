/*
 * Gathers the verses of one page with its page number, part number and sura name. Verses sit in an
 * initially empty list in insertion order. addAye either builds a new Aye from raw values or
 * appends a ready one, and getAye(position) reads by that order, which AyeAdapter uses as its row
 * position.
 */
package ir.cyrenex.khatm.Moudle;

import java.util.ArrayList;
import java.util.List;

public class Page {
    private int Page;
    private int Part;
    private String Sure;
    private List<Aye> Ayats = new ArrayList<>();

    public Page() {

    }

    public int getPage() {
        return Page;
    }

    public int getPart() {
        return Part;
    }

    public String getSure() {
        return Sure;
    }

    public void setPage(int Page) {
        this.Page = Page;
    }

    public void setPart(int Part) {
        this.Part = Part;
    }

    public void setSure(String Sure) {
        this.Sure = Sure;
    }

    public Aye getAye(int position) {
        return Ayats.get(position);
    }

    public void addAye(String Aye, String Tarjome, int AyeID, int SureID) {
        Aye aye = new Aye(Aye, Tarjome, AyeID, SureID);
        Ayats.add(aye);
    }

    public void addAye(Aye ayeModule) {
        Ayats.add(ayeModule);
    }

    public int getAyeCount() {
        return Ayats.size();
    }

    /**
     * Returns the backing list itself, so changes made through it show in getAyeCount and getAye.
     */
    public List<Aye> getAyats() {
        return Ayats;
    }
}
