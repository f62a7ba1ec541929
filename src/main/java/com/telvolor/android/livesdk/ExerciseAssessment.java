/*
 * Records one scored assessment of an exercise. scaleResult is a nullable Integer, the constants
 * give the four score levels 25 to 100, and the JSON key "recordedAt" fills recordedAtOnServer.
 */
package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

class ExerciseAssessment implements Serializable {
    final static int ASSESSMENT_NEEDS_PRACTICE = 25;
    final static int ASSESSMENT_SATISFACTORY = 50;
    final static int ASSESSMENT_GOOD = 75;
    final static int ASSESSMENT_EXCELLENT = 100;

    @SerializedName("recordedAt") Date recordedAtOnServer;
    Exercise exercise;
    Integer scaleResult;
}
