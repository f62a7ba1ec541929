/*
 * Holds one lesson exercise as Serializable fields, with Gson annotations mapping server strings
 * to enum constants. Equality and hashing use only _id, so two exercises with the same id are
 * equal whatever their content. ContentBlock resolves its localized text with a fallback to
 * "en_US" and then to an empty string.
 */
package com.telvolor.android.livesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

class Exercise implements Serializable {
    String _id;
    List<ContentBlock> mainContent;
    float difficultyRating;
    ViewType typename;
    int orderInLesson;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Exercise exercise = (Exercise) o;

        // Two exercises whose _id is null also compare equal.
        return _id != null ? _id.equals(exercise._id) : exercise._id == null;

    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    static class ContentBlock implements Serializable {
        Typename typename;
        Definition definition;

        /**
         * Never returns null: a missing definition or text gives "", and a missing locale falls
         * back to "en_US" and then to "". For example, "fr_FR" with only English stored returns
         * the English text.
         */
        String getTextForLocale(String locale) {

            if (this.definition==null || this.definition.text==null) {
                return "";
            }

            String ret = this.definition.text.getForLocale(locale);

            if (ret==null) {
                ret = this.definition.text.getForLocale("en_US");
            }

            if (ret==null) {
                ret = "";
            }

            return ret;
        }

        /**
         * Gson reads the JSON value "TextContentBlock" as TEXT; an unknown name matches no
         * constant.
         */
        enum Typename implements Serializable {
            @SerializedName("BlankContentBlock") BLANK,
            @SerializedName("ImageContentBlock") IMAGE,
            @SerializedName("TextContentBlock") TEXT,
        }

        static class Definition implements Serializable {
            Localization<String> text;
            String imageUrl;
            Localization<String> detailText;
        }
    }

    enum ViewType implements Serializable {
        @SerializedName("Question") QUESTION,
        @SerializedName("Demonstration") DEMONSTRATION,
        @SerializedName("PromptAndListen") PROMPT_AND_LISTEN,
    }


}
