/*
 * Copies a prebuilt Quran text database from the app assets into the databases folder on first
 * run, then reads verses from it. createDataBase must run before any query, since the query
 * methods open the copied file directly by its path. Each query joins the Arabic and Persian
 * tables on chapter and verse number. Results come back as a two-entry map for one verse or as a
 * Page filled verse by verse.
 */
package ir.cyrenex.khatm.prefs;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ir.cyrenex.khatm.Moudle.Page;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class DataBaseHelper extends SQLiteOpenHelper{
 
    //The app's databases folder, taken from the context.
    private static String DB_PATH;
 
    private static String DB_NAME = "QuranDB.db";
 
    private SQLiteDatabase myDataBase; 
 
    private final Context myContext;

    
    public DataBaseHelper(Context context) {
        // Version 1, with empty onCreate and onUpgrade: the schema comes only from the copied
        // asset.
        super(context,DB_NAME, null, 1);
        this.myContext = context;
        // The static path is set here, so the other methods rely on a helper having been
        // constructed first.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    /**
     * Copies the asset only when checkDataBase cannot open an existing file. A copy failure
     * surfaces as an Error rather than an IOException.
     */
    public void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();

        if(dbExist)
        {}
        else{
        	//In this case, the application will open the empty database
            //that you've just created.
        	this.getReadableDatabase();

        	try {
    			copyDataBase();
    		} catch (IOException e) {
        		throw new Error("Error copying database");
        	}
        }

    }
 
    /**
     * Tests for the file by opening it read-only: any SQLiteException, including a missing file,
     * counts as absent, and a handle that does open is closed at once.
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;

    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
 
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}

    	if(checkDB != null){
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
    
    
    /**
     * Streams the asset over the file in 1024-byte chunks. The nested finally blocks close the
     * output and then the input, even if a read or write throws.
     */
    private void copyDataBase() throws IOException{
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;
    	try {
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	try {
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	myOutput.flush();
    	} finally {
    	myOutput.close();
    	}
    	} finally {
    	myInput.close();
    	}
 
    }

    
    public void openDataBase() throws SQLException{
    	String myPath = DB_PATH + DB_NAME;
    	// Every query reopens the file read-only and closes the handle once its rows are read.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    }

	@Override
	public synchronized void close() {
    	    // Closes the handle left by openDataBase, if any, before the helper's own database.
    	    if(myDataBase != null)
    		    myDataBase.close();
 
    	    super.close();

	}



	@Override
	public void onCreate(SQLiteDatabase db) {
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


    
    /**
     * Returns ArabicAye and FarsiAye for one chapter and verse, or an empty map when no joined row
     * exists. If the join yields several rows, later rows overwrite earlier ones.
     */
    public  HashMap<String, String> getOnlyOneAye( int sureID, int ayeID){
    	 

            // query builder
            String querySelect="SELECT QuranArabicTable.SureID,QuranArabicTable.AyeID,QuranArabicTable.AyeText , " +
                         "QuranPersianTable.AyeText AS FarsiText FROM QuranArabicTable INNER JOIN QuranPersianTable ON QuranArabicTable.SureID = QuranPersianTable.SureID and QuranArabicTable.AyeID = QuranPersianTable.AyeID ";

            String query="";

                  query= "where QuranArabicTable.SureID="+sureID+" and QuranArabicTable.AyeID="+ayeID;

            openDataBase();
            Log.i("OOSSS",querySelect+query);
            Cursor allrows= myDataBase.rawQuery(querySelect+query, null);


            HashMap<String,String> hashMap =new HashMap<String, String>();


            if (allrows.moveToFirst()) {
                do {

                    hashMap.put("ArabicAye",allrows.getString(allrows.getColumnIndex("AyeText")));
                    hashMap.put("FarsiAye",allrows.getString(allrows.getColumnIndex("FarsiText")));

                    } while (allrows.moveToNext());
            }

                allrows.close();
                myDataBase.close();

            return hashMap;
    }


    /**
     * Adds every verse of one chapter that has both texts to a new Page, in cursor order.
     */
    public  Page getSure( int sureID){

        // query builder
        String querySelect="SELECT QuranArabicTable.SureID,QuranArabicTable.AyeID,QuranArabicTable.AyeText , " +
                "QuranPersianTable.AyeText AS FarsiText FROM QuranArabicTable INNER JOIN QuranPersianTable ON QuranArabicTable.SureID = QuranPersianTable.SureID and QuranArabicTable.AyeID = QuranPersianTable.AyeID ";

        String query="";

             query= "where QuranArabicTable.SureID="+sureID;

        openDataBase();
        Log.i("OOSSS",querySelect+query);
        Cursor allrows= myDataBase.rawQuery(querySelect+query, null);


        Page page=new Page();


        if (allrows.moveToFirst()) {
            do {
                page.addAye(allrows.getString(allrows.getColumnIndex("AyeText")),allrows.getString(allrows.getColumnIndex("FarsiText")),allrows.getInt(allrows.getColumnIndex("AyeID")),allrows.getInt(allrows.getColumnIndex("SureID")));

            } while (allrows.moveToNext());
        }

        allrows.close();
        myDataBase.close();


        return page;
    }



    /**
     * Reads a range given by the StartSure, StartAye, EndSure and EndAye keys, all of which are
     * written into the SQL or used in arithmetic.
     */
    public  Page getQuran(HashMap<String, Integer> infoPage){

     // query builder
     String querySelect="SELECT QuranArabicTable.SureID,QuranArabicTable.AyeID,QuranArabicTable.AyeText , " +
             "QuranPersianTable.AyeText AS FarsiText FROM QuranArabicTable INNER JOIN QuranPersianTable ON QuranArabicTable.SureID = QuranPersianTable.SureID and QuranArabicTable.AyeID = QuranPersianTable.AyeID ";

     String query="";
     String[] args=null;

     // A range inside one chapter uses BETWEEN, which includes both end verses.
     if (infoPage.get("StartSure") == infoPage.get("EndSure")){
           query= "where QuranArabicTable.SureID="+String.valueOf(infoPage.get("StartSure"))+
           " and QuranArabicTable.AyeID BETWEEN "+String.valueOf(infoPage.get("StartAye"))+" and "+String.valueOf(infoPage.get("EndAye"));


     } else
     if ( infoPage.get("EndSure")-infoPage.get("StartSure") == 2)
     {

         // AND binds tighter than OR in SQL, so each chapter test pairs with its own verse bound.
         // For 2:250 to 4:10 this reads chapter 2 from verse 250, all of chapter 3, and chapter 4
         // up to verse 10.
         query= "where QuranArabicTable.SureID="+String.valueOf(infoPage.get("StartSure"))+" and QuranArabicTable.AyeID>="+String.valueOf(infoPage.get("StartAye"))
                +" or QuranArabicTable.SureID="+(+infoPage.get("StartSure")+1)+" or QuranArabicTable.SureID="+String.valueOf(infoPage.get("EndSure"))+" and QuranArabicTable.AyeID<="+String.valueOf(infoPage.get("EndAye"));

     }
     else
     {

         // Any other span takes the tail of the start chapter, every chapter in between and the
         // head of the end chapter.
         query= "where QuranArabicTable.SureID="+String.valueOf(infoPage.get("StartSure"))+" and QuranArabicTable.AyeID>="+String.valueOf(infoPage.get("StartAye"))
         +" or QuranArabicTable.SureID>? and QuranArabicTable.SureID<?"
         +" or QuranArabicTable.SureID="+String.valueOf(infoPage.get("EndSure"))+" and QuranArabicTable.AyeID<="+String.valueOf(infoPage.get("EndAye"));
         // Only this branch binds parameters, filling the two ? marks with the start and end
         // chapter. For 2:250 to 3:10 no chapter lies strictly between them, so only the tail and
         // the head are read.
         args=new String[]{String.valueOf(infoPage.get("StartSure")),String.valueOf(infoPage.get("EndSure"))};
     }



     openDataBase();

     Log.i("OOSSS",querySelect+query);
     // args stays null in the first two branches, whose SQL has no placeholders.
     Cursor allrows= myDataBase.rawQuery(querySelect+query, args);


     Page page=new Page();


     if (allrows.moveToFirst()) {
         do {
             page.addAye(allrows.getString(allrows.getColumnIndex("AyeText")),allrows.getString(allrows.getColumnIndex("FarsiText")),allrows.getInt(allrows.getColumnIndex("AyeID")),allrows.getInt(allrows.getColumnIndex("SureID")));

         } while (allrows.moveToNext());
     }

     allrows.close();
     myDataBase.close();


     return page;
  }

}
