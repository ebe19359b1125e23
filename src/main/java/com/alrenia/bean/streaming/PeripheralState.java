/*
 * Base state for a streamed peripheral: a fixed PeripheralInfo plus a mutable state code and the
 * index of the device in use, with chainable setters and Parcel support. Subclasses extend it by
 * writing their own fields after this class's fields in writeToParcel. They read them back in the
 * same order through the protected Parcel constructor.
 */
package com.alrenia.bean.streaming;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;

import java.util.Objects;

/**
 * 外设状态
 */
public class PeripheralState implements Parcelable {
    /**
     * Final and set only by a constructor; the Parcel path refuses a null value.
     */
    private final PeripheralInfo info;
    private int state;//外设状态
    private int index;//当前使用设备索引

    public PeripheralState(PeripheralInfo info) {
        this.info = info;
    }

    public PeripheralInfo getInfo() {
        return info;
    }

    public int getState() {
        return state;
    }

    public PeripheralState setState(int state) {
        this.state = state;
        return this;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the base type, so a chain started on a subclass loses the subclass setters after
     * setState or setIndex.
     */
    public PeripheralState setIndex(int index) {
        this.index = index;
        return this;
    }

    @Override
    public String toString() {
        return "PeripheralState{" +
                "info=" + info +
                ", state=" + state +
                ", index=" + index +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes info, state and index, in that order. Subclass fields follow, so this order fixes the
     * layout for every subclass.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.info, flags);
        dest.writeInt(this.state);
        dest.writeInt(this.index);
    }

    protected PeripheralState(Parcel in) {
        // Reads with PeripheralInfo's class loader and throws NullPointerException if the parcel
        // held null.
        this.info = Objects.requireNonNull((PeripheralInfo) in.readParcelable(PeripheralInfo.class.getClassLoader()));
        this.state = in.readInt();
        this.index = in.readInt();
    }

    public static final Parcelable.Creator<PeripheralState> CREATOR = new Parcelable.Creator<PeripheralState>() {
        @Override
        public PeripheralState createFromParcel(Parcel source) {
            return new PeripheralState(source);
        }

        @Override
        public PeripheralState[] newArray(int size) {
            return new PeripheralState[size];
        }
    };
}
