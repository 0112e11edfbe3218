/*
 * Loads a three-level region hierarchy (province, city, district) from a SQLite file copied out of
 * the app assets into the cache directory, and serves lookups between region codes, list positions
 * and display names. init copies the asset when needed, then reads every level-1 row, each row's
 * children and their children into parallel static code and name arrays indexed by province, city
 * and district position. getIndexByCode and getCode convert between a code and those positions,
 * while getDetailByCode follows p_code links in the database to build a space-joined name. getCode
 * reads the arrays without calling init, so it relies on an earlier init.
 */
package cn.lorbevio.locker.old.locker.setting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.old.AppSettingConstant;
import cn.lorbevio.base.utils.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddressData {

    /**
     * Code and name arrays are parallel: the same index in each describes the same region row.
     * City arrays are indexed by province position, and district arrays by province and then city
     * position.
     */
    private static Object[] provincesCode;
    private static Object[] provincesName;
    private static Object[][] citysCode;
    private static Object[][] citysName;
    private static Object[][][] districtsCode;
    private static Object[][][] districtsName;

    /**
     * These getters return the shared arrays themselves, which stay null until init has loaded
     * them.
     */
    public static Object[] getProvinces() {
        return provincesName;
    }

    public static Object[][] getCitys() {
        return citysName;
    }

    public static Object[][][] getDisctricts() {
        return districtsName;
    }

    public static Object[][][] getDistrictsCode() {
        return districtsCode;
    }

    // 根据 select 选择返回code的index
    public static int[] getIndexByCode(String code) {
        // init returns at once after its first complete load.
        init();
        int[] indexs = new int[3];
        Context context = AppContext.getContext();
        final File file = new File(context.getCacheDir(), "address.sqlite");
        // When the cache copy is absent, the result is all zeros.
        if (!file.exists()) {
            return indexs;
        }

        int provinceIndex = 0, cityIndex = 0, districtIndex = 0;
        try {
            // The code is treated as six digits with two per level; for "110105" this gives
            // province "110000" and city "110100". A shorter or null code throws here and the
            // outer catch returns all zeros.
            String provinceCode = code.substring(0, 2) + "0000";
            String cityCode = code.substring(0, 4) + "00";
            try {
                // Each non-matching element sets the index to -1 and a match breaks with i, so -1
                // survives only when nothing matched; an empty array leaves 0.
                for (int i = 0; i < provincesCode.length; i++) {
                    if (provinceCode.equals(provincesCode[i])) {
                        provinceIndex = i;
                        break;
                    }
                    provinceIndex = -1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                provinceIndex = -1;
            }
            // An unmatched province falls back to position 0, so the city search below runs in the
            // first province's list.
            if (provinceIndex == -1) provinceIndex = 0;
            try {
                for (int i = 0; i < citysCode[provinceIndex].length; i++) {
                    if (cityCode.equals(citysCode[provinceIndex][i])) {
                        cityIndex = i;
                        break;
                    }
                    cityIndex = -1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                cityIndex = -1;
            }
            if (cityIndex == -1) cityIndex = 0;
            try {
                for (int i = 0; i < districtsCode[provinceIndex][cityIndex].length; i++) {
                    // Districts are matched against the full code, not a derived prefix.
                    if (code.equals(districtsCode[provinceIndex][cityIndex][i])) {
                        districtIndex = i;
                        break;
                    }
                    districtIndex = -1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                districtIndex = -1;
            }
            if (districtIndex == -1) districtIndex = 0;
            return new int[]{provinceIndex, cityIndex, districtIndex};
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return indexs;
    }

    //根据 code 返回 select的显示
    public static Object getDetailByCode(String code) {
        init();
        Object address = "";
        Context context = AppContext.getContext();
        final File file = new File(context.getCacheDir(), "address.sqlite");
        // Without the cache file the result is the empty string.
        if (file.exists()) {
            // 获取addressdb
            SQLiteDatabase mAddressDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
            // cursor
            Cursor cursor = null;
            try {
                // 查询
                String queryString = "SELECT level, p_code, name FROM region where code=?";
                cursor = mAddressDatabase.rawQuery(queryString, new String[]{code});

                cursor.moveToFirst();
                // The level column is parsed as an integer; a level-3 row loops twice, each step
                // looking up the parent by p_code and prepending its name, giving "province city
                // district".
                int level = Integer.valueOf(cursor.getString(0));
                String pCode = cursor.getString(1);
                address = cursor.getString(2);
                while (level > 1) {
                    level--;
                    // The previous cursor is closed before the variable is reused for the parent
                    // query.
                    cursor.close();
                    cursor = mAddressDatabase.rawQuery(queryString, new String[]{pCode});
                    cursor.moveToFirst();

                    pCode = cursor.getString(1);
                    address = cursor.getString(2) + " " + address;
                }
                // 管理cursor
                cursor.close();
            } catch (Exception ex) {
                // A missing row makes getString throw; address then keeps whatever prefix had been
                // built, or "" if none.
                ex.printStackTrace();
                if (cursor != null) cursor.close();
            }
            // Reached after the catch as well, so the database is closed on failure too.
            mAddressDatabase.close();
        }
        return address;
    }

    private static boolean inited;

    public static void init() {
        if (inited) return;
        // 这里可以对address文件进行更新
        // 首先判断sharedpreference

        Context context = AppContext.getContext();
        FileOutputStream fos = null;
        InputStream ins = null;
        final File file = new File(context.getCacheDir(), "address.sqlite");
        boolean flag = file.exists();
        // The asset is copied when the cache file is missing or the preference flag is unset; the
        // flag is set only after a copy finishes without IOException, so a failed copy is retried
        // on the next call.
        if (!flag || !PreferenceUtils.getBoolean(AppSettingConstant.ShARE_ADDRESS_DB_REFRESHED, false)) {
            try {
                ins = context.getAssets().open("address.sqlite");
                // FileOutputStream truncates an existing file, so a stale copy is fully replaced.
                fos = new FileOutputStream(file);
                int len = -1;
                byte[] buffer = new byte[10 * 1024];

                // The loop writes 10 KB chunks until read reports no more bytes.
                while ((len = ins.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                PreferenceUtils.setBoolean(AppSettingConstant.ShARE_ADDRESS_DB_REFRESHED, true);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // If the file still does not exist, inited stays false and the next call tries again.
        if (file.exists()) {
            // 获取addressdb
            SQLiteDatabase mAddressDatabase = SQLiteDatabase.openOrCreateDatabase(file, null);

            // cursor
            Cursor cursor = mAddressDatabase.rawQuery("SELECT code, name FROM region where level=\"1\" ",
                    null);
            if (cursor.moveToFirst()) {
                // The city and district outer arrays are sized to the province row count, so their
                // positions line up with provincesCode.
                int length = cursor.getCount();
                // 初始化各个对象
                citysCode = new Object[length][];
                citysName = new Object[length][];
                districtsCode = new Object[length][][];
                districtsName = new Object[length][][];
                List<String> pCode = new ArrayList<>();
                List<String> pName = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    String code = cursor.getString(0);
                    String name = cursor.getString(1);
                    // The row's values are read before advancing, so moving here does not skip any
                    // row.
                    cursor.moveToNext();

                    pCode.add(code);
                    pName.add(name);

                }
                // 序列化
                provincesCode = pCode.toArray();
                provincesName = pName.toArray();
            }

            int provincePo = 0;

            // Provinces are visited in provincesCode order and provincePo counts them, keeping
            // citysCode[provincePo] aligned with the province at the same position.
            for (Object postfix : provincesCode) {
                String queryString = "SELECT code, name FROM region where p_code=\"%s\";";
                // 查询
                String sql = String.format(queryString, postfix);
                // Closing before each new query keeps only one cursor open at a time.
                cursor.close();
                cursor = mAddressDatabase.rawQuery(sql, null);
                List<String> pCode = new ArrayList<>();
                List<String> pName = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String code = cursor.getString(0);
                    String name = cursor.getString(1);
                    cursor.moveToNext();

                    pCode.add(code);
                    pName.add(name);
                }
                citysCode[provincePo] = pCode.toArray();
                citysName[provincePo] = pName.toArray();
                provincePo++;
            }

            // query districts
            for (int i = 0; i < citysCode.length; i++) {
                Object citys[] = citysCode[i];
                Object[][] disCode = new Object[citys.length][];
                Object[][] disName = new Object[citys.length][];
                for (int k = 0, lenk = citys.length; k < lenk; k++) {
                    String queryString = "SELECT code, name FROM region where p_code=\"%s\";";
                    // 查询
                    String sql = String.format(queryString, citys[k]);
                    cursor.close();
                    cursor = mAddressDatabase.rawQuery(sql, null);
                    List<String> pCode = new ArrayList<>();
                    List<String> pName = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String code = cursor.getString(0);
                        String name = cursor.getString(1);
                        cursor.moveToNext();

                        pCode.add(code);
                        pName.add(name);
                    }
                    disCode[k] = pCode.toArray();
                    disName[k] = pName.toArray();
                }
                districtsCode[i] = disCode;
                districtsName[i] = disName;
            }
            // inited is set only after all three levels are loaded.
            inited = true;
            // 管理cursor
            cursor.close();
            // 管理database
            mAddressDatabase.close();
        }
    }

    /**
     * Returns the most specific code available: a district code when that city has districts, else
     * a city code when the province has cities, else the province code. For (0, 2, 5) with data at
     * every level, the result is districtsCode[0][2][5].
     */
    public static Object getCode(int provincePosition, int cityPosition, int districtPosition) {
        if (provincePosition < provincesCode.length) {
            Object province = provincesCode[provincePosition];
            // An out-of-range city or district position throws inside this try, and the catch
            // keeps the last assigned value; a district position past the end therefore yields the
            // city code.
            try {
                if (citysCode[provincePosition] != null && citysCode[provincePosition].length > 0) {
                    province = citysCode[provincePosition][cityPosition];
                    if (districtsCode[provincePosition][cityPosition] != null && districtsCode[provincePosition][cityPosition].length > 0) {
                        province = districtsCode[provincePosition][cityPosition][districtPosition];
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return province;
        }
        // Null is returned when the province position is at or beyond the province count.
        return null;
    }

}
