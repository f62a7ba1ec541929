/*
 * Wraps one static JNI engine for voice capture. init configures and opens it, and start begins a
 * session. encode feeds samples, records the engine's detection flag and copies out encoded bytes,
 * and stop and release close the engine down. Because the engine is static, every instance drives
 * the same native state; only detectFlag is per instance. A helper also scores sample loudness.
 */
package com.allatra.qasar;

import android.util.Log;

import cn.thinkit.libtmfe.test.JNI;

public class BV32Encoder {
    static private JNI mVREngine;
    int detectFlag;
    final private int DEF_BV32_BUF_SIZE = 1024;

    static {
        // load library; where it is missing, the Java JNI class does the work
        try {
            System.loadLibrary("tmfe30");
        } catch (UnsatisfiedLinkError e) {
            Log.w("Allatra BV32", "tmfe30 not loaded: " + e.getMessage());
        }
        mVREngine = new JNI();
        Log.d("Allatra BV32", "BV32 version: " +mVREngine.mfeGetVersion());
        // Raises engine parameter 8 by one from its current value, once per class load.
        mVREngine.mfeSetParam(8, mVREngine.mfeGetParam(8)+1);
    }

    public int getDetectFlag() {
        return detectFlag;
    }

    public int getStartTime(){
        // Engine frame index times 16; setMicTimeout divides by the same 16, so 1000 passed there
        // becomes 62 after integer division.
        return mVREngine.mfeGetStartFrame() * 16;
    }

    public int getEndTime(){
        return mVREngine.mfeGetEndFrame() * 16;
    }

    public void setMicTimeout(int milisecond){
        mVREngine.mfeSetParam(3, milisecond/16);
    }

    /**
     * Sets parameters before and after mfeInit and opens last; release undoes this with close,
     * then exit.
     */
    public void init(){
        mVREngine.mfeEnableNoiseDetection(false);
        mVREngine.mfeSetParam(44, 0);
        mVREngine.mfeInit(8000, 0);
        mVREngine.mfeSetParam(10, 0);
        mVREngine.mfeSetParam(2, 1000);
        mVREngine.mfeOpen();
    }

    public void release(){
        mVREngine.mfeClose();
        mVREngine.mfeExit();
    }

    public void start(){
        detectFlag = 0;
        // A nonzero result from mfeStart triggers an immediate mfeStop; detectFlag is reset to 0
        // either way.
        if (mVREngine.mfeStart() != 0){
            mVREngine.mfeStop();
        }
    }

    public int encode(short[] source, int length, byte[]dest, int maxLength){
        mVREngine.mfeSendData(source, length);
        detectFlag = mVREngine.mfeDetect();
        Log.d("Allatra BV32", "Detect flag source "+ detectFlag);
        if (detectFlag >= 0) {
            // Reduces to detectFlag & 15, keeping the low four bits: 37 becomes 5. Negative flags
            // are kept as they are.
            detectFlag = (detectFlag) - ((detectFlag) - (detectFlag & 15));
        }
        // Returns whatever count the engine reports for the bytes placed in dest.
        return mVREngine.mfeGetCallbackData(dest, maxLength);
    }

    public void stop(){
        mVREngine.mfeStop();
    }
    public int calculateVolumeIntValue(short[] data, int length){
        // Scales the 0 to 100 volume by 100 and rounds, so the result spans 0 to 10000: a volume
        // of 60 gives 6000.
        return (int)((calculateVolumeEx(data, length)*100)+0.5);
    }

    private double calculateVolume(short[] data, int length) {
        int sum = 0;
        if(length==0) length=1;
        for (int i = 0; i < length; i++) {
            sum += data[i]*data[i]/length;
        }
        double vol = Math.log10(sum/32767)*20;
        if (vol < 0) vol = 0;
        if (vol > 100) vol = 100;
        return vol;

    }
    private double calculateVolumeEx(short[] data, int length) {
        double squar = 0;
        // Empty input returns 0 before any division.
        if(length==0) return 0.0;
        for (int i = 0; i < length; i++) {
            // Each square fits in int, since 32768 squared is below the int limit, before it is
            // added to the double sum.
            squar += data[i]*data[i];
        }
        squar = squar/length;
        // RMS relative to 32767 in decibels, shifted so -50 dB maps to 0 and 0 dB to 100: an RMS
        // near 3277 is about -20 dB, giving 60. All-zero input gives negative infinity, which is
        // clamped to 0.
        double db = Math.log10(Math.sqrt(squar)/32767.0)*20;
        double vol = (db + 50) * 2;
        if (vol < 0) vol = 0;
        if (vol > 100) vol = 100;
        return vol;

    }

    public int getBufferSize() {
        return DEF_BV32_BUF_SIZE;
    }
}
