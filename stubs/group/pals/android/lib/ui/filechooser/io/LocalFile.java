/*
 * Parcels a file as its absolute path string and rebuilds it from that path.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Stand-in for android-filechooser's LocalFile: a File that can travel in an Intent.
 */
public class LocalFile extends File implements Parcelable {

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }

    public LocalFile(String path) {
        super(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
    }

    public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel in) {
            return new LocalFile(in.readString());
        }

        @Override
        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
