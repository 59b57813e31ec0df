/*
 * Parcelable value object that carries a point (x, y, z, w), a posture code and an optional float
 * matrix between Android components. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and CREATOR rebuilds instances through that constructor.
 */
package com.huawei.vr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 矩阵以及点的数据类
 */
public class VRPoint implements Parcelable {

    private float x;
    private float y;
    private float z;
    private float w;
    private int posture;// 姿态
    float matrix[];

    public VRPoint(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
        w = in.readFloat();
        posture = in.readInt();
        // readValue returns whatever writeValue stored, so a matrix that was null on write reads
        // back as null.
        matrix = (float[]) in.readValue(Float.class.getClassLoader());
    }

    public VRPoint() {
    }

    public static final Parcelable.Creator<VRPoint> CREATOR = new Parcelable.Creator<VRPoint>() {

        @Override
        public VRPoint[] newArray(int size) {
            return new VRPoint[size];
        }

        @Override
        public VRPoint createFromParcel(Parcel in) {
            return new VRPoint(in);
        }
    };

    /**
     * 矩阵
     */
    public float[] getMatrix() {
        // Returns a copy, or an empty array when no matrix is set, so a caller never gets null or
        // the internal array.
        if (matrix == null) {
            return new float[0];
        }
        return matrix.clone();
    }

    /**
     * x点
     */
    public float getX() {
        return x;
    }

    /**
     * y点
     */
    public float getY() {
        return y;
    }

    /**
     * 全部类的些数据toString
     */
    @Override
    public String toString() {
        return "Point " + "x:" + x + " y:" + y + " z:" + z + " w:" + w + " posture:" + posture;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {

        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
        out.writeFloat(w);
        out.writeInt(posture);
        // writeValue tags the array type so the constructor's readValue can restore it. This call
        // must stay last to match the read order.
        out.writeValue(matrix);

    }

    public int describeContents() {
        return 0;
    }

}
