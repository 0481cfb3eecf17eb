package tw.talrator.cyclepower;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tw.talrator.cyclepower.fragement.CoronaFragment;

/**
 * The app's database. Table history holds the points of the ride being recorded.
 */
public class MyDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "cyclepower.db";
    private static final int DB_VERSION = 1;
    private static MyDBHelper instance;

    private MyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized MyDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MyDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CoronaFragment.tableName
                + " (longitude REAL, latitude REAL, timeStamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
