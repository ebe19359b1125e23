package com.daldanex.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A music file from the media store or the music folder. Parcelable so the music picker can
 * return the chosen song in its result intent ("data").
 */
public class Song implements Parcelable {
    public String songName;
    public String singer;
    public String fileName;
    public String path;
    public String album_id;                 // path of the album art image, or null
    public int duration;
    public long size;

    public Song() {
    }

    protected Song(Parcel in) {
        songName = in.readString();
        singer = in.readString();
        fileName = in.readString();
        path = in.readString();
        album_id = in.readString();
        duration = in.readInt();
        size = in.readLong();
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(songName);
        dest.writeString(singer);
        dest.writeString(fileName);
        dest.writeString(path);
        dest.writeString(album_id);
        dest.writeInt(duration);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
