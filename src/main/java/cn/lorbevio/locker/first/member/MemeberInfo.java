/*
 * Holds a member's display name and numeric type, and parse builds a sample list of them.
 */
package cn.lorbevio.locker.first.member;

import java.util.ArrayList;

import cn.lorbevio.base.BaseEntity;

public class MemeberInfo extends BaseEntity {
    private String memeberName;
    private int type;

    /**
     * Returns null for size 0. A negative size skips the loop and returns an empty list. Otherwise
     * each pass appends info1 (type 1) and then info2 (type 2), so size 3 gives six entries.
     */
    public static ArrayList<MemeberInfo> parse(int size) {
        ArrayList<MemeberInfo> infos = null;
        if (size != 0) {
            infos = new ArrayList<>();
            final int type1 = 1;
            final int type2 = 2;

            MemeberInfo info2 = new MemeberInfo();
            MemeberInfo info1 = new MemeberInfo();

            for (int i = 0; i < size; i++) {
                info1.setMemeberName("张三");
                info1.setType(type1);
                infos.add(info1);

                info2.setMemeberName("李四");
                info2.setType(type2);
                infos.add(info2);
            }
        }
        return infos;
    }

    public String getMemeberName() {
        return memeberName;
    }

    public int getType() {
        return type;
    }

    public void setMemeberName(String memeberName) {
        this.memeberName = memeberName;
    }

    public void setType(int type) {
        this.type = type;
    }
}
