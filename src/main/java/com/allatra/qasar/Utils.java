/*
 * Holds shared int codes for recorder buttons, view ids, messages and errors, plus a file logger.
 * writeLog appends a timestamped line to RunLog.txt in an MFE folder at the root of external
 * storage, and does nothing if that storage isn't mounted. dump passes its message to writeLog
 * only while dumpit is true.
 */
package com.allatra.qasar;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	/**
	 * Button states; 100 and 101 sit apart from the message codes below.
	 */
	public static final int REC_BUTTON_ENABLE = 100;
    public static final int REC_BUTTON_UNABLE = 101;
    public static final int ID_RECG_TITLE = 1001;
    public static final int ID_RECG_START = 1002;
    public static final int ID_HTML_VIEW = 1004;
    /**
     * Message codes run 1 to 10, then 15 and 16.
     */
    public static final int SPD_MSG = 1;
    public static final int EPD_MSG = 2;
    public static final int RES_MSG = 3;
    public static final int VOLUME_NOTIFY_MSG = 4;
    public static final int RECORDER_STOP_MSG = 5;
    public static final int VOICE_QUIT_MSG = 6;
    public static final int HTML_MSG = 7;
    public static final int CONNECT_SERVER_FAILED_MSG = 8;
    public static final int NOSPEACH_MSG = 9;
    public static final int SENDING_AUDIO_MSG = 10;
    public static final int RECORDER_ERROR_MSG = 15;
    public static final int RECORDING_CANCELLED_MSG = 16;
    
    public final static int RECORDER_ERROR_DRIVER = 111;
    
    /**
     * QASAR_NO_ERROR is 0, so a zero result reads as success.
     */
    public final static int QASAR_NO_ERROR = 0;
    public final static int QASAR_ERROR_CONNECT_FAILED = 1;
    
    /**
     * Package-level switches, both on by default; dump reads dumpit on every call.
     */
    static boolean debug = true;
    static boolean dumpit = true;
    
    public static void writeLog(String str) {
        String sDStatus=android.os.Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED drops the message without writing.
        if(sDStatus.equals(android.os.Environment.MEDIA_MOUNTED)) {
                File sdDir = android.os.Environment.getExternalStorageDirectory();//获取跟目录
                String ERRORLOGDIR = sdDir.getAbsolutePath() + "/MFE";  
                String filename=sdDir.getAbsolutePath() +"/MFE/RunLog.txt";
                
                File dir = new File(ERRORLOGDIR);

                // The result of mkdirs is not checked; if the folder still can't be made, the
                // FileWriter below throws FileNotFoundException, which is caught and printed.
                if (!dir.exists()) {
                        dir.mkdirs();
                }
                FileWriter fw = null;

                try { 			
                        // true opens the file in append mode, so earlier lines are kept.
                        fw = new FileWriter(filename, true);
                        Calendar now = Calendar.getInstance();
                        // Minute precision; a message x is written as "[yyyy-MM-dd HH:mm] x"
                        // followed by a newline.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm");
                        String strDate = simpleDateFormat.format(new Date(
                                        now.getTimeInMillis()));
                        String strLog = "[" + strDate + "] " + str;
                        fw.write(strLog);
                        fw.write("\n");
                } catch (FileNotFoundException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                } finally {
                        // Closed in finally so the file is released even when a write fails; a
                        // failing close is only printed.
                        if (fw != null) {
                                try {
                                        fw.close();
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }

        }
    }
    
    public static void dump(String msg){
    	// Returns early while dumpit is false, so no storage check or file access happens.
    	if(!dumpit)
    		return;
    	writeLog(msg);
    }
}
