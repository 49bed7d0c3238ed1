/*
 * Links to a fixed serial device node. open parses the baud rate from the text before the first
 * colon and configures the port. write and read move bytes through the port streams after bounds
 * checks, and clear_input discards pending input. The other methods use the Serial object that a
 * successful open creates.
 */
package app.device.io;

import android.util.Log;

import com.clouiotech.port.x3a.lib.Serial;
import com.clouiotech.port.x3a.lib.Switch;
import com.port.Link;

import java.io.File;
import java.io.IOException;

public class SerialLink extends Link {
    private final File devicePath = new File("/dev/ttyS1");
    private Serial serial = null;

    @Override
    public boolean open(String param) {
        // Example: "115200:x" gives 115200. A non-numeric first part throws NumberFormatException
        // to the caller, because this line is outside the try.
        int baudRate = Integer.parseInt(param.split(":")[0]);
        try {
            serial = new Serial(devicePath);
            serial.setOption(baudRate, 0, 8, 1);
            return true;
        } catch (Exception e) {
            try {
                Log.d("Debug", "open exception： " + e.getMessage());
            } catch (Exception ignored) {

            }
            return false;
        }
    }

    @Override
    public void close() {
        try {
            // Both calls run inside one try, so a failure in either one is ignored.
            Switch.connect(102, true);
            serial.close();
        } catch (Exception ignored) {

        }
    }

    @Override
    public int write(byte[] data, int offset, int length) {
        // Null data returns -1 and an overrunning range returns -2; a failed write returns 0.
        if (data == null) return -1;
        if (offset + length > data.length) return -2;
        int bytesWritten = 0;
        try {
            serial.getOutputStream().write(data, offset, length);
            serial.getOutputStream().flush();
            bytesWritten = length;
        } catch (Exception e) {
        }
        return bytesWritten;
    }

    @Override
    public int read(byte[] data, int offset, int count) {
        if (data == null) return -1;
        if (offset + count > data.length) return -2;

        int len = count;
        try {
            len = serial.getInputStream().read(data, offset, count);
        } catch (IOException e) {
            e.printStackTrace();
            len = -1;
        }

        // The result is clamped to count; a read error or end of stream gives -1.
        return count <= len ? count : len;
    }

    @Override
    public void clear_input() {
        serial.flushInput();
    }

    @Override
    public void clear_output() {

    }

    @Override
    public byte[] xfer(byte[] data, int offset, int length) {
        return null;
    }
}
