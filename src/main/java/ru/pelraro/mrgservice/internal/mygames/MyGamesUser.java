/*
 * Parcelable holding only a user id, rebuilt from a parcel by reading one string; MyGamesUserStore
 * passes CREATOR to SerializationUtils.readParcelable to turn decrypted file bytes into an
 * instance.
 */
package ru.pelraro.mrgservice.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

class MyGamesUser implements Parcelable {

    /**
     * Null when the parcel held a null string.
     */
    final String userId;

    protected MyGamesUser(Parcel in) {
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<MyGamesUser> CREATOR =
            new Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };

}
