/*
 * Returns the index-th non-empty trimmed piece of a string split by a regex, or null when there
 * are fewer pieces.
 */
package net.zenviren.httpdeploy.util;

public class StringUtil {

    /**
     * @param str   被分割的字符串
     * @param regex 参考String.split
     * @param index 忽略空字符串后的序号，从1开始
     * @return 找不到时返回null
     */
    public static String getSplitNotEmpty(String str, String regex, int index) {
        String[] sarr = str.split(regex);
        // Counts only non-empty pieces: '/group/app' split on '/' gives '', 'group' and 'app', so
        // index 1 returns 'group'.
        int i = 1;
        for (String s : sarr) {
            s = s.trim();
            if (s.length() > 0) {
                if (i == index) {
                    return s;
                } else {
                    i++;
                }
            }
        }
        return null;
    }
}
