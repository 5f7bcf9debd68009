/*
 * Carries a question with its answer and an integer id, and implements Parcelable so it can travel
 * inside a Bundle or Intent under the PARECELABLE_KEY string. The parcel constructor reads the id,
 * question and answer in the same order writeToParcel writes them. Changing one order without the
 * other would put values into the wrong fields.
 */
package com.obrivex.waridmobileapp;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionAnswer implements Parcelable {
    /**
     * Android looks up this static CREATOR to rebuild instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<QuestionAnswer> CREATOR = new Parcelable.Creator<QuestionAnswer>() {
        @Override
        public QuestionAnswer createFromParcel(Parcel parcel) {
            return new QuestionAnswer(parcel);
        }

        @Override
        public QuestionAnswer[] newArray(int size) {
            return new QuestionAnswer[size];
        }
    };
    public static final String PARECELABLE_KEY = "QUESTION_ANSWER_OBJECT";

    private String _question;
    private String _answer;
    private int _id;

    public QuestionAnswer(int id, String question, String answer) {
        _id = id;
        _question = question;
        _answer = answer;
    }

    public int get_id() {
        return _id;
    }

    public String get_question() {
        return _question;
    }

    public String get_answer() {
        return _answer;
    }

    public QuestionAnswer(Parcel parcel) {
        // The read order must mirror writeToParcel: id, then question, then answer.
        _id = parcel.readInt();
        _question = parcel.readString();
        _answer = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(_id);
        parcel.writeString(_question);
        parcel.writeString(_answer);
    }
}
