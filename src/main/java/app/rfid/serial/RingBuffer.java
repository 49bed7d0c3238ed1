/*
 * Keeps bytes in arrival order so the oldest can be examined before they are consumed. write
 * appends after the newest byte, get and peek read from the oldest, and remove drops bytes from
 * the front. The only state is start and length, and every index wraps modulo the array size.
 */
package app.rfid.serial;

/**
 * Byte FIFO over a fixed array that wraps round its capacity. The writer keeps within the
 * capacity: SerialReader waits for room before it writes.
 */
public class RingBuffer {

    private final byte[] buffer;
    /**
     * Position of the oldest byte.
     */
    private int start = 0;
    private int length = 0;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public int length() {
        return length;
    }

    /**
     * The byte at index, counted from the oldest.
     */
    public byte get(int index) {
        return buffer[(start + index) % buffer.length];
    }

    public void write(byte[] bytes, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // Each byte goes after the newest one and wraps round. With capacity 4, start 2 and
            // length 1, three bytes land in slots 3, 0 and 1.
            buffer[(start + length + i) % buffer.length] = bytes[offset + i];
        }
        length += count;
    }

    /**
     * Copies the oldest count bytes without removing them.
     */
    public void peek(byte[] bytes, int offset, int count) {
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = get(i);
        }
    }

    public void remove(int count) {
        start = (start + count) % buffer.length;
        length -= count;
    }
}
