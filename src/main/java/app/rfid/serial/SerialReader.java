/*
 * Binds SerialFrameReader to a serial port from Adapt. The constructor enables the port and opens
 * it as 115200 baud, no parity, 8 data bits, 1 stop bit. open starts a reader thread that copies
 * port bytes into receiveBuffer, alongside the frame-parsing thread. send writes encoded frames,
 * and close stops both loops through running. If port setup fails, link stays null and open
 * returns false.
 */
package app.rfid.serial;

import android.util.Log;

import com.lorlanex.pda.rfid.cl06x.protocol.BaseFrame;
import com.port.Adapt;
import com.port.Link;
import com.util.Helper.Helper_String;
import com.util.Helper.Helper_ThreadPool;

public class SerialReader extends SerialFrameReader {

    /// <summary>
    /// 串口
    /// </summary>
    private Link link = null;

    /// <summary>
    /// 初始化串口通信
    /// </summary>
    /// <param name="portName">串口名称</param>
    public SerialReader(String portName) {
        try {
            // Failures are only logged; open later checks link to decide whether to start.
            Adapt.getSwitchmanagerInstance().enable(portName);
            link = Adapt.getLinkmanagerInstance().getLink(portName);//获取串口

            //setting serial port attributes
            if (!link.open("115200:N:8:1")) link = null;
        } catch (Exception ex) {
            Log.d("Debug", "Serial port initialization exception:" + ex.getMessage());
        }
    }

    /// <summary>
    /// 打开串口
    /// </summary>
    /// <returns>启动接收线程后为 true</returns>
    public Boolean open() {
        try {
            if (link != null) {
                // running must be true before either thread starts, because both loops exit as
                // soon as they read it as false.
                running = true;
                readSerial();
                startReceiveThread();
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /// <summary>
    /// 关闭串口
    /// </summary>
    public void close() {
        // Clearing running and notifying receiveLock wakes threads waiting on it so they recheck
        // their conditions before the link is closed.
        running = false;
        synchronized (receiveLock) {
            receiveLock.notifyAll();
        }
        if (link != null) {
            link.close();
            link = null;
        }
    }

    /// <summary>
    /// 发送数据到串口
    /// </summary>
    /// <param name="baseFrame">要发送的帧</param>
    public boolean send(BaseFrame baseFrame) {
        byte[] sendBuffer = baseFrame.GetByteData(false);
        // Clears any stale reply first, so a following waitRawFrame or receiveFrame only sees
        // replies arriving after this call.
        lastFrame = null;
        String text = Helper_String.Bytes2String(sendBuffer);
        if (sendBuffer != null) {
            try {
                // Any write failure, including a null link after close, returns false.
                link.write(sendBuffer);
                Log.d("Debug", "Send:" + text);
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else {
            Log.d("Debug", "Send data frame empty");
            return false;
        }
    }

    //#region <<底层读写串口线程过程>>
    public void readSerial() {
        Helper_ThreadPool.ThreadPool_StartSingle(new Runnable() {
            @Override
            public void run() {
                Log.d("Debug", "---The receiving thread has been started---");
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 3);
                while (running) {
                    try {
                        //底层串口数据接收处理
                        int len = link.read(readBuffer, 0, readBuffer.length);
                        if (len > 0) {
                            synchronized (receiveLock) { //以免缓冲区过大
                                // Back-pressure: while the new bytes would push receiveBuffer past
                                // 1048576 bytes, the reader waits, rechecking every 10 s or
                                // whenever receiveLock is notified.
                                while (len + receiveBuffer.length() > 1048576) {
                                    receiveLock.wait(10000);
                                }
                                receiveBuffer.write(readBuffer, 0, len);
                                // Wakes the parser early instead of letting it finish its 10 ms
                                // wait.
                                receiveLock.notify();
                            }
                        }
                    } catch (Exception ex) {
                        try {
                            // A read error pauses the loop for 5 s before retrying, so a failing
                            // port does not spin; only clearing running ends the loop.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }
                        Log.d("Debug", "StartReceive()：" + ex.getMessage());
                    }
                }
                Log.d("Debug", "The receiving thread is over...");
            }
        });
    }

    //#endregion
}
