package com.telvolor.android.livesdk;

import java.util.Date;

/**
 * Body of POST v1/sessionRequests. Null fields are left out.
 */
class LiveAPISessionRequestRequestBody {
    final String learnerName;
    final String lessonId;
    final Date sessionStartAt;
    final String learnerPhotoUrl;
    final String hmac;
    final SessionRequest.SessionLength sessionLength;
    final String learnerSideLessonUrl;
    final String teacherSideLessonUrl;

    LiveAPISessionRequestRequestBody(String learnerName, String lessonId, Date sessionStartAt,
                                     String learnerPhotoUrl, String hmac,
                                     SessionRequest.SessionLength sessionLength,
                                     String learnerSideLessonUrl, String teacherSideLessonUrl) {
        this.learnerName = learnerName;
        this.lessonId = lessonId;
        this.sessionStartAt = sessionStartAt;
        this.learnerPhotoUrl = learnerPhotoUrl;
        this.hmac = hmac;
        this.sessionLength = sessionLength;
        this.learnerSideLessonUrl = learnerSideLessonUrl;
        this.teacherSideLessonUrl = teacherSideLessonUrl;
    }
}
