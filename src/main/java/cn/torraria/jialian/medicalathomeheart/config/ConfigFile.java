/*
 * Keeps the app's settings in static fields and stores them as one JSON object in a fixed
 * settings.json under the app's private files directory. Load reads the whole file, parses it, and
 * overwrites a field only when its key is present and non-null, so any missing key keeps its
 * current value. save builds a fresh object from the current field values and overwrites the file.
 * Callers should run Load before reading the fields, then change the fields and call save so the
 * values survive a restart.
 */
package cn.torraria.jialian.medicalathomeheart.config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile
{
    public static String Account = ""; //账号
    /**
     * Default warning bounds of 160 and 30 apply until Load finds stored values for RateWarnMax
     * and RateWarnMin.
     */
    public static int RateWarnMax = 160;
    public static int RateWarnMin = 30;
    public static boolean RateWarnShow = true;
    public static Float ScaleY = 1.f;
    public static int RateDown = 5;
    public static int Filter50HZ = 0;
    public static long LastHisList = 0;

    /**
     * Returns true on every path. Any exception, such as a missing file, invalid JSON or a key of
     * the wrong type, is caught. Because keys are applied in order, a failure partway leaves the
     * earlier fields updated and the later ones unchanged.
     */
    static public boolean Load()
    {
        String config = "";
        try
        {
            String strFileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/setting.json";
            FileInputStream file = null;
            file = new FileInputStream(strFileName);
            // If the stream reports 0 bytes, config stays "". The JSONObject constructor then
            // throws, and the catch below leaves every field unchanged.
            int file_len = file.available();
            if (file_len > 0)
            {
                byte[] buffer = new byte[file_len];
                file.read(buffer);
                config = new String(buffer, "utf-8");
            }
            file.close();

            JSONObject jsonObject = new JSONObject(config);
            if (!jsonObject.isNull("Account"))
            {
                Account = jsonObject.getString("Account");
            }
            if (!jsonObject.isNull("RateWarnShow"))
            {
                RateWarnShow = jsonObject.getBoolean("RateWarnShow");
            }
            if (!jsonObject.isNull("RateWarnMin"))
            {
                RateWarnMin = jsonObject.getInt("RateWarnMin");
            }
            if (!jsonObject.isNull("RateWarnMax"))
            {
                RateWarnMax = jsonObject.getInt("RateWarnMax");
            }
            if (!jsonObject.isNull("ScaleY"))
            {
                // The double goes through its decimal string before becoming a float. For example,
                // a stored 1.5 becomes "1.5", then 1.5f.
                ScaleY = new BigDecimal(String.valueOf(jsonObject.getDouble("ScaleY"))).floatValue();
            }
            if (!jsonObject.isNull("RateDown"))
            {
                RateDown = jsonObject.getInt("RateDown");
            }
            if (!jsonObject.isNull("Filter50HZ"))
            {
                Filter50HZ = jsonObject.getInt("Filter50HZ");
            }

        } catch (Exception e)
        {
        }

        return true;
    }


    /**
     * Writes the Account, RateWarnShow, RateWarnMin, RateWarnMax, ScaleY, RateDown and Filter50HZ
     * keys, replacing the whole file. JSON and I/O exceptions are caught with no signal to the
     * caller, so a failed write leaves whatever was on disk before.
     */
    static public void save()
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Account", Account);
            jsonObject.put("RateWarnShow", RateWarnShow);
            jsonObject.put("RateWarnMin", RateWarnMin);
            jsonObject.put("RateWarnMax", RateWarnMax);
            jsonObject.put("ScaleY",ScaleY);
            jsonObject.put("RateDown",RateDown);
            jsonObject.put("Filter50HZ",Filter50HZ);

            String config = jsonObject.toString();

            String strFileName = "/data/data/cn.torraria.jialian.medicalathomeheart/files/setting.json";
            FileOutputStream file = null;
            file = new FileOutputStream(strFileName);
            byte[] bytes = config.getBytes("utf-8");
            file.write(bytes);
            file.close();
        } catch (JSONException e)
        {

        } catch (IOException e)
        {

        }
    }
}
