/*
 * Writes debug text to the Android log at info level under the tag "jialian"; the boolean argument
 * does not change what is written.
 */
package cn.torraria.jialian.medicalathomeheart.config;

import android.util.Log;

public class DebugLogFile
{
    public static void writeline(String value)
    {
        writeline(value, false);
    }

    public static void writeline(String value, boolean e)
    {
        Log.i("jialian", value);
    }
}
