package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.util.List;

/**
 * A lesson of the server and its exercises in order.
 */
class Lesson implements Serializable {
    String _id;
    Localization<String> name;
    List<Exercise> exercises;
}
