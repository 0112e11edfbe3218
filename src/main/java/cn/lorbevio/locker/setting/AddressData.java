/*
 * Loads a three-level region tree from a bundled SQLite asset into static parallel arrays of names
 * and codes, indexed [province][city][district]. Level-1 rows come first, then their children and
 * grandchildren, linked by p_code. init copies the asset into the cache directory on first use and
 * then reads the whole tree. Each getter calls init first, so loading happens lazily on first
 * access. getIndexByCode maps a code back to array positions, and getDetailByCode walks parent
 * links in the database to build a space-separated full name.
 */
package cn.lorbevio.locker.setting;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lorbevio.locker.GoPlusApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AddressData {
    /**
     * Set only after the whole tree has been read. While it is false, each getter retries the copy
     * and the load.
     */
    private static boolean inited = false;
    /**
     * The name and code arrays at each level share index order, because both come from the same
     * row of the same query.
     */
    private static Object[]     provincesName;
    private static Object[][] citysName;
    private static Object[][][] districtsName;
    private static Object[][] citysCode;
    private static Object[][][] districtsCode;
    private static Object[]     provincesCode;

    public static void init() {

        if (!inited) {
            Context context = GoPlusApplication.getApplication();
            File file = new File(context.getCacheDir(), "address.sqlite");
            // The copy runs only when the file is missing, so an existing cached file is reused as
            // it is.
            if (!file.exists()) {
                FileOutputStream out = null;
                InputStream in = null;
                try {
                    AssetManager am = context.getAssets();
                    in = am.open("address.sqlite");
                    out = new FileOutputStream(file);
                    byte [] buffer = new byte[10240];
                    // Copies in 10240-byte chunks until read returns -1 at end of stream. A
                    // zero-length read also ends the loop.
                    for(int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes a partly written file, so that the exists check fails on the next
                    // call and the copy is retried rather than a truncated database being opened.
                    file.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Checked again because a failed copy deletes the file. In that case nothing loads and
            // inited stays false.
            if (file.exists()) {
                SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
                /// 查询省份
                Cursor cursor = database.rawQuery("SELECT code, name FROM region where level=\"1\" ", null);
                if(cursor.moveToFirst()) {

                    // Sizes the outer city and district arrays by the province count, so each
                    // province index has a slot.
                    int count = cursor.getCount();
                    citysCode = new Object[count][];
                    citysName = new Object[count][];
                    districtsCode = new Object[count][][];
                    districtsName = new Object[count][][];
                    @SuppressWarnings("unchecked")
                    ArrayList<String> tempCode = new ArrayList<String>();
                    @SuppressWarnings("unchecked")
                    ArrayList<String> tempName = new ArrayList<String>();

                    while(true)
                    {
                        if(cursor.isAfterLast()) break; //如果到了结果集的尾部说明已经取完数据了

                        // 取出记录里的字段内容
                        String code = cursor.getString(0);
                        String name = cursor.getString(1);
                        // Advancing before storing is harmless, because code and name were already
                        // read from the current row.
                        cursor.moveToNext(); //下一条记录

                        tempCode.add(code);
                        tempName.add(name);
                    }
                    provincesCode = tempCode.toArray();
                    provincesName = tempName.toArray();
                }

                // A single parent-to-children query, used for cities with the province code as
                // p_code and for districts with the city code as p_code.
                String SQL = "SELECT code, name FROM region where p_code=\"%s\";";
                //// 查询城市

                int index = 0;
                for (Object o : provincesCode) {
                    String cmd = String.format(SQL, o);
                    // Closes the previous cursor before the variable is reused, so only one cursor
                    // is open at a time. The last cursor is closed after all the loops.
                    cursor.close();
                    cursor = database.rawQuery(cmd, null);
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> tempCode = new ArrayList<Object>();
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> tempName = new ArrayList<Object>();
                    cursor.moveToFirst();
                    while(true)
                    {
                        if(cursor.isAfterLast()) break; //如果到了结果集的尾部说明已经取完数据了

                        // 取出记录里的字段内容
                        String code = cursor.getString(0);
                        String name = cursor.getString(1);
                        cursor.moveToNext(); //下一条记录

                        tempCode.add(code);
                        tempName.add(name);
                    }

                    // index advances in the same order as provincesCode, which keeps citysCode[n]
                    // holding the children of provincesCode[n].
                    citysCode[index] = tempCode.toArray();
                    citysName[index] = tempName.toArray();
                    index ++;
                }

                // 查询区县
                for (int i = 0; i < citysCode.length; i ++) {
                    Object[] citys = citysCode[i];
                    // A city with no children gets an empty array rather than null, because
                    // toArray on an empty list returns a zero-length array.
                    Object[][] provinceDistrictsCode = new Object[citys.length][];
                    Object[][] provinceDistrictsName = new Object[citys.length][];
                    for (int j = 0; j < citys.length; j++) {
                        Object o = citys[j];
                        String cmd = String.format(SQL, o);
                        cursor.close();
                        cursor = database.rawQuery(cmd, null);

                        @SuppressWarnings("unchecked")
                        ArrayList<Object> tempCode = new ArrayList<Object>();
                        @SuppressWarnings("unchecked")
                        ArrayList<Object> tempName = new ArrayList<Object>();

                        cursor.moveToFirst();

                        while(true)
                        {
                            if(cursor.isAfterLast()) break; //如果到了结果集的尾部说明已经取完数据了

                            // 取出记录里的字段内容
                            String code = cursor.getString(0);
                            String name = cursor.getString(1);
                            cursor.moveToNext(); //下一条记录

                            tempCode.add(code);
                            tempName.add(name);
                        }

                        provinceDistrictsCode[j] = tempCode.toArray();
                        provinceDistrictsName[j] = tempName.toArray();
                    }
                    districtsCode[i] = provinceDistrictsCode;
                    districtsName[i] = provinceDistrictsName;
                }
                // Set before closing, so the loaded tree stays cached for every later call.
                inited = true;
                cursor.close();
                database.close();
            }
        }
    }

    /**
     * Like the other getters, returns the shared static array itself rather than a copy, so
     * changes made by a caller are seen by all later callers. The array is null if loading never
     * succeeded.
     */
    public static final Object[] getProvinces(){
        init();
        return provincesName;
    }
    /**
     * Returns the most specific code the indexes reach. It starts with the province code, replaces
     * it with the city code at j when the province has cities, then with the district code at m
     * when that city has districts. An out-of-range j or m throws inside the try and is swallowed,
     * leaving the last code set: with a valid i and j but m past the end, the city code is
     * returned. For i at or beyond provincesCode.length the result is null.
     */
    public static final Object getCode(int i, int j, int m) {
        init();
        Object retval = null;
        if (i < provincesCode.length) {
            retval = provincesCode[i];
            try {
                if (citysCode[i] != null && citysCode[i].length > 0) {
                    retval = citysCode[i][j];
                    if (districtsCode[i][j] != null && districtsCode[i][j].length > 0) {
                        retval = districtsCode[i][j][m];
                    }
                }
            } catch (Exception e) {}
        }
        return retval;
    }

    public static final Object[][] getCitys(){
        init();
        return citysName;
    }
    public static final Object[][][] getDisctricts(){
        init();
        return districtsName;
    }
    public static final Object[][][] getDistrictsCode(){
        init();
        return districtsCode;
    }

    /**
     * Finds the [province, city, district] positions for a code by deriving its ancestors from its
     * digits: for 110105 the province is 110000 and the city is 110100. Any level with no match
     * falls back to 0. A code shorter than four characters throws in substring, the exception is
     * caught, and {0, 0, 0} is returned; the same result comes back when the cache file is
     * missing.
     */
    public static final int[] getIndexByCode(String code) {
        init();
        int[] retval = new int[3];
        Context context = GoPlusApplication.getApplication();
        File file = new File(context.getCacheDir(), "address.sqlite");
        if (file.exists()) {
            try {
                String provinceCode = code.substring(0, 2) + "0000";
                String cityCode = code.substring(0, 4) + "00";
                String dictCode = code;
                int index = -1;
                try {
                    for (int i = 0; i < provincesCode.length; i++) {
                        if (provinceCode.equals(provincesCode[i])) {
                            index = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (index == -1) {
                    index = 0;
                }
                retval[0] = index;
                index = -1;
                try {
                    // Searches only within the province chosen above, or province 0 after a miss,
                    // so a city code is never matched under a different province.
                    for (int i = 0; i < citysCode[retval[0]].length; i++) {
                        if (cityCode.equals(citysCode[retval[0]][i])) {
                            index = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (index == -1) {
                    index = 0;
                }
                retval[1] = index;
                index = -1;
                try {
                    for (int i = 0; i < districtsCode[retval[0]][retval[1]].length; i++) {
                        if (dictCode.equals(districtsCode[retval[0]][retval[1]][i])) {
                            index = i;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (index == -1) {
                    index = 0;
                }
                retval[2] = index;
            } catch (Exception e) {}
        }

        return retval;
    }

    /**
     * Builds a full name by reading the row for the code, then following p_code up one parent per
     * level and prepending each name with a space; a level-3 code gives three names with the
     * province first. If the code is absent, reading the empty cursor throws, the exception is
     * swallowed and the empty string is returned. A failure partway up returns the names gathered
     * so far.
     */
    public static final Object getDetailByCode(String code) {
        init();
        String retval = "";
        Context context = GoPlusApplication.getApplication();
        File file = new File(context.getCacheDir(), "address.sqlite");
        if (file.exists()) {
            // Opens its own database handle on each call, separate from the one init uses, and
            // closes it before returning.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);

            Cursor cursor = null;
            try {
                String SQL = "SELECT level, p_code, name FROM region where code=?";
                cursor = database.rawQuery(SQL, new String[] {code});
                cursor.moveToFirst();
                // level is stored as text and parsed here. It also sets how many parent lookups
                // the loop makes.
                int level = Integer.valueOf(cursor.getString(0));
                String p_code = cursor.getString(1);
                retval = cursor.getString(2);

                while(level > 1) {
                    cursor.close();
                    cursor = database.rawQuery(SQL, new String[] {p_code});
                    cursor.moveToFirst();
                    p_code = cursor.getString(1);
                    retval = cursor.getString(2) + " "+ retval;
                    level--;
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.close();
        }

        return retval;
    }
}
