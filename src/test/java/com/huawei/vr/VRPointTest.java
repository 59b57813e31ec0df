/*
 * Builds a VRPoint from a parcel laid out by hand in the order createFromParcel reads it (four
 * floats, an int, then a float array written with writeValue), writes it back with writeToParcel
 * and reads that again, so the second copy must keep x, y, the matrix and the toString text.
 */
package com.huawei.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VRPointTest {
    @Test
    public void writeThenCreateKeepsPointAndMatrix() {
        Parcel in = Parcel.obtain();
        in.writeFloat(1.5f);
        in.writeFloat(-2f);
        in.writeFloat(3f);
        in.writeFloat(4f);
        in.writeInt(1);
        in.writeValue(new float[] {1f, 0f, 0f, 1f});
        // Rewinds the parcel so createFromParcel starts at the first float, not at the end of what
        // was written.
        in.setDataPosition(0);
        VRPoint point = VRPoint.CREATOR.createFromParcel(in);

        Parcel out = Parcel.obtain();
        point.writeToParcel(out, 0);
        out.setDataPosition(0);
        VRPoint copy = VRPoint.CREATOR.createFromParcel(out);

        assertEquals(1.5f, copy.getX(), 0f);
        assertEquals(-2f, copy.getY(), 0f);
        assertArrayEquals(new float[] {1f, 0f, 0f, 1f}, copy.getMatrix(), 0f);
        // Equal toString output covers whatever it prints beyond x, y and the matrix.
        assertEquals(point.toString(), copy.toString());
    }
}
