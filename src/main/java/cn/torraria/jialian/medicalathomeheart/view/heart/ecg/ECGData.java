/*
 * Loads sample data from local text files, with one time and one value per line. getFileList fills
 * the file list, and getData clears it, refills it and reads only the first entry. getData returns
 * the values divided by 1000 and writes the times, multiplied by 0.000001, into the static
 * timePointValue list. That list is shared by every instance and replaced on each getData call.
 * stringtoTxt separately appends one line to a file.
 */
package cn.torraria.jialian.medicalathomeheart.view.heart.ecg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

@Deprecated
public class ECGData {
    /**
     * Static, so a getData call from any instance clears and refills it.
     */
    public static ArrayList<Double> timePointValue = new ArrayList<Double>();         //数据存储数组
    private ArrayList<String> files = new ArrayList<String>(); // 文件名列表

    /**
     * @param path 本地文件夹路径或文件路径
     */
    public void getFileList(String path) {
        File root = new File(path);
        // A path that is not a directory is added as it stands, even if nothing exists there. For
        // a directory, any file whose name contains "txt" anywhere matches, not only as a suffix.
        if (!root.isDirectory()) {
            files.add(root.getAbsolutePath());
        } else {
            File[] txtFiles = root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File item) {
                    return item.isFile() && (item.getName().indexOf("txt") >= 0);
                }
            });
            for (int i = 0; i < txtFiles.length; i++) {
                // File.listFiles guarantees no order, so which file counts as first in getData can
                // vary.
                files.add(txtFiles[i].getPath());
            }
        }
    }

    /**
     * @param path ---- 本地文件路径，非网络路径。
     */
    public ArrayList<Double> getData(String path) {
        files.clear();
        this.getFileList(path);  //获取本地txt文件名

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;  ////用于包装InputStreamReader,提高处理性能。因为BufferedReader有缓冲的，而InputStreamReader没有。
        ArrayList<Double> valueVolts = new ArrayList<Double>();             //数据存储数组
        ArrayList<Double> valueTimes = new ArrayList<Double>();             //数据存储数组
        try {
            // The path must yield at least one file: get(0) on an empty list throws
            // IndexOutOfBoundsException, which neither catch block handles.
            fis = new FileInputStream(files.get(0));// FileInputStream
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String readLine = "";
            while ((readLine = br.readLine()) != null) {
                String[] split = readLine.split("");
                valueTimes.add(Double.parseDouble(split[0]));
                valueVolts.add(Double.parseDouble(split[1]));
            }
        } catch (FileNotFoundException e) {
            System.out.println("");
        } catch (IOException e) {
            System.out.println("");
        } finally { // 关闭资源
            // If reading fails partway, the lines parsed so far are still converted and returned
            // below.
            try {
                if (br != null) br.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ArrayList<Double> ecgData = new ArrayList<Double>();
        timePointValue.clear();
        // The two lists grow in step, so index i pairs a time with its value; for example, 1500
        // becomes 1.5 and 4000000 becomes 4.0.
        for (int i = 0; i < valueTimes.size(); i++) {
            ecgData.add(valueVolts.get(i) / 1000);
            timePointValue.add(valueTimes.get(i) * 0.000001);
        }
        return ecgData;
    }

    /**
     * 将字符串存入txt文件
     *
     * @param savePath 存储路径
     * @param str           字符串
     */
    public void stringtoTxt(String savePath, String str) {
        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            // The true argument opens the file in append mode, so each call adds one line ending
            // in CRLF, and the file is created if it is missing.
            fw = new FileWriter(savePath, true);
            bw = new BufferedWriter(fw);
            bw.append(str + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) bw.close();
                if (fw != null) fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
