/*
 * Wraps one suggestion string so the floating search view can show it and Android can carry it
 * between components in a Parcel. writeToParcel and the Parcel constructor move the same single
 * string, so any new field must be written and read in the same order in both.
 */
package com.elsario;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AddressSuggestion implements SearchSuggestion {

    private String addressName;

    public AddressSuggestion(String suggestionBody) {
        this.addressName = suggestionBody;
    }

    public AddressSuggestion(Parcel source) {
        this.addressName = source.readString();
    }

    @Override
    public String getBody() {
        return addressName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addressName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this; the platform uses it to rebuild single suggestions and arrays of them
     * from a Parcel.
     */
    public static final Parcelable.Creator<AddressSuggestion> CREATOR = new Parcelable.Creator<AddressSuggestion>() {
        @Override
        public AddressSuggestion createFromParcel(Parcel in) {
            return new AddressSuggestion(in);
        }

        @Override
        public AddressSuggestion[] newArray(int size) {
            return new AddressSuggestion[size];
        }
    };


}
