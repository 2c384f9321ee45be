/*
 * Appends b to a wrapped in tag markers: a="x", tag="P", b="v" gives "xP--BEGINvP--END"; a null a
 * becomes empty.
 */
package com.jalrorel.abilling;

class Utils
{
    static final String addParamTag(String a, String tag, String b)
    {
        if (a == null)
        {
            a = "";
        }
        if (tag != null && tag.length() > 0 && b != null)
        {
            String str = a + tag + "--BEGIN";
            str += b;
            str += tag + "--END";
            a = str;
        }
        return a;
    }
}
