/*
 * Writes each rotation-sensor quaternion into a fixed byte buffer and sends the whole buffer to
 * the plug-in input at pluginHandle. It ignores time and gyro values, and drops calls while the
 * handle is negative.
 */
package com.beldetia.hardware;

import com.beldetia.sdk.XDeviceApi;
import com.beldetia.utils.BitConverter;

public class HmdRotationListener implements RotationSensor.RotationSensorListener
{

    public int pluginHandle=-1;
    public int bufferSize=68;
    public byte[] buffer= new byte[ bufferSize];
    /**
     * 68 - 16 gives 52, so the floats fill bytes 52 to 67. Changing bufferSize later resizes
     * neither field.
     */
    public int rotationOffset= bufferSize -4*4;
    @Override
    public void onRotationSensor(long time, float qw, float qx, float qy, float qz, float gx, float gy, float gz)
    {
        if(pluginHandle<0) return;

        // Quaternion is stored as x, y, z, w at the end of the buffer
        int offset=rotationOffset;

        BitConverter.write( buffer, offset, qx, true);
        offset+=4;
        BitConverter.write( buffer, offset, qy, true);
        offset+=4;
        BitConverter.write( buffer, offset, qz, true);
        offset+=4;
        BitConverter.write( buffer, offset, qw, true);

        XDeviceApi.updateInputBuffer(pluginHandle, buffer, 0, bufferSize);
    }
}
