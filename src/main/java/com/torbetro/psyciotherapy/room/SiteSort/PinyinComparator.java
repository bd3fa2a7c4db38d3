package com.torbetro.psyciotherapy.room.SiteSort;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Comparator;

/**
 * Orders cities by the first letter of the pinyin of their name, then by the name itself. Names
 * without a letter (digits, signs, rare characters) go to the "#" group at the end.
 */
public class PinyinComparator implements Comparator<SortModel.DataBean> {

    // GB2312 area-position codes where each pinyin initial starts. The common characters of
    // GB2312 (codes 1601 to 5589) are ordered by pinyin, so a code falls between two bounds.
    private static final int[] GB_BOUNDS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final String GB_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    @Override
    public int compare(SortModel.DataBean o1, SortModel.DataBean o2) {
        String l1 = getLetter(o1.getName());
        String l2 = getLetter(o2.getName());
        if (!l1.equals(l2)) {
            if (l1.equals("#")) {
                return 1;
            }
            if (l2.equals("#")) {
                return -1;
            }
            return l1.compareTo(l2);
        }
        return o1.getName().compareTo(o2.getName());
    }

    /**
     * The upper-case group letter of a name: a leading Latin letter as is, a leading common
     * Chinese character by its pinyin initial, anything else "#". For example "北京" gives "B",
     * "上海" "S" and "" "#".
     */
    public static String getLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        char c = name.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        } catch (Exception e) {
            return "#";
        }
        if (bytes.length < 2) {
            return "#";
        }
        int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < GB_LETTERS.length(); i++) {
            if (code >= GB_BOUNDS[i] && code < GB_BOUNDS[i + 1]) {
                return String.valueOf(GB_LETTERS.charAt(i));
            }
        }
        return "#";
    }
}
