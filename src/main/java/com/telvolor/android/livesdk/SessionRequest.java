package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A learner's request for a live session, as the server keeps it. Dates travel as epoch
 * milliseconds.
 */
public class SessionRequest implements Serializable {
    public String _id;
    public Status status;
    public SessionType sessionType;
    public String meetingId;
    public Learner learner;
    public String lessonId;
    public Date sessionStartAt;
    public SessionLength sessionLength;
    public String learnerSideLessonUrl;
    public String teacherSideLessonUrl;
    public CallQuality callQuality;
    public Boolean teacherWasUnderstandable;
    public TeacherHelpfulness teacherHelpfulness;

    /**
     * The scheduled end on the server's clock: the start plus the session length, or null when
     * either is unknown.
     */
    public Date getSessionEndAt() {
        if (sessionStartAt == null || sessionLength == null) {
            return null;
        }
        return new Date(sessionStartAt.getTime() + sessionLength.value * 60 * 1000L);
    }

    public static class Learner implements Serializable {
        public String name;
        public String photoUrl;
    }

    public enum Status implements Serializable {
        SCHEDULED,
        LEARNER_JOINED,
        COMPLETED,
        LEARNER_CANCELED,
        TEACHER_CANCELED,
    }

    public enum SessionType implements Serializable {
        /** Built on a lesson of the server (lessonId). */
        LESSON,
        /** Built on lesson pages the partner gives (learnerSideLessonUrl, teacherSideLessonUrl). */
        CUSTOM,
    }

    /**
     * Session lengths in minutes; they travel as their minutes.
     */
    public enum SessionLength implements Serializable {
        @SerializedName("10") TEN_MINUTES(10),
        @SerializedName("20") TWENTY_MINUTES(20),
        @SerializedName("30") THIRTY_MINUTES(30);

        public final int value;

        SessionLength(int value) {
            this.value = value;
        }
    }

    /**
     * The learner's rating of the call; travels as its value.
     */
    public enum CallQuality implements Serializable {
        @SerializedName("1") BAD(1),
        @SerializedName("2") FAIR(2),
        @SerializedName("3") GOOD(3);

        public final int value;

        CallQuality(int value) {
            this.value = value;
        }
    }

    /**
     * The learner's rating of the teacher; travels as its value.
     */
    public enum TeacherHelpfulness implements Serializable {
        @SerializedName("1") NOT_HELPFUL(1),
        @SerializedName("2") HELPFUL(2),
        @SerializedName("3") VERY_HELPFUL(3);

        public final int value;

        TeacherHelpfulness(int value) {
            this.value = value;
        }
    }
}
