/*
 * Splits a raw byte stream into protocol frames and routes them. A producer appends bytes to
 * receiveBuffer under receiveLock, and runReceiveLoop, started on a pool thread, cuts out whole
 * frames, checks their CRC and sorts them. Frames whose _CW_12 is "0" are replies, passed one at a
 * time through lastFrame and responseLock to a caller blocked in waitRawFrame or receiveFrame. All
 * other frames are uploads sent to handleFrame, which turns tag data into EPCModel objects for
 * outputListener. The loop lasts while running is true, so a subclass stops it by clearing that
 * flag.
 */
package app.rfid.serial;

import android.util.Log;

import com.lorlanex.pda.rfid.cl06x.protocol.BaseFrame;
import com.lorlanex.pda.rfid.cl06x.protocol.ControlWord;
import com.lanletix.rfid.EPCModel;
import com.lanletix.rfid.IAsynchronousMessage;
import com.util.Helper.Helper_Protocol;
import com.util.Helper.Helper_String;
import com.util.Helper.Helper_ThreadPool;

/// <summary>
/// BaseFrame reader
/// </summary>
public abstract class SerialFrameReader {

    /// <summary>
    /// 接收缓存区
    /// </summary>
    public RingBuffer receiveBuffer = new RingBuffer(1024 * 1024);
    /// <summary>
    /// 底层接收缓区
    /// </summary>
    public byte[] readBuffer = new byte[1024];
    /// <summary>
    /// 成功接受到的命令数量
    /// </summary>
    public long frameCount = 0;
    /// <summary>
    /// 接受缓冲区同步对象
    /// </summary>
    public Object receiveLock = new Object();

    /// <summary>
    /// 最近收到的应答帧
    /// </summary>
    public BaseFrame lastFrame = null;
    /// <summary>
    /// 帧接收完成的同步对象
    /// </summary>
    public Object responseLock = new Object();
    /// <summary>
    /// 是否启动了接收
    /// </summary>
    public boolean running = true;

    /**
     * Must be set before uploaded tag frames arrive, because handleFrame calls it directly.
     */
    public IAsynchronousMessage outputListener = null;


    /// <summary>
    /// 当前正在使用的是否是使用 mac 地址
    /// </summary>
    private boolean useMac = false;

    /// <summary>
    /// 当前正在使用的是哪个 Mac 地址
    /// </summary>
    private Byte serialMac = 0;

    //#region <<启动串口监控线程>>
    public void startReceiveThread() {
        // Runs runReceiveLoop on a Helper_ThreadPool thread, so this call returns at once.
        Helper_ThreadPool.ThreadPool_StartSingle(new Runnable() {
            @Override
            public void run() {
                runReceiveLoop();
            }
        });
    }

    //#endregion

    //#region <<底层串口接收处理线程过程>>

    public void runReceiveLoop() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
        // Each pass waits, drops one byte, or removes one whole frame while holding receiveLock,
        // then parses and dispatches that frame outside the lock so the producer can keep writing.
        while (running) {
            byte[] receiveBytes = null;
            synchronized (receiveLock) {
                try {
                    // Seven bytes is the least worth examining: a 5-byte head plus 2 CRC bytes for
                    // an empty data part. The 10 ms wait also lets a notify from close bring the
                    // loop back to recheck running.
                    if (receiveBuffer.length() < 7) {
                        receiveLock.wait(10);
                        continue;
                    }
                    // A frame must start with 0xAA (170); any other leading byte is dropped one at
                    // a time until a possible start byte is at the front.
                    if ((receiveBuffer.get(0) & 0xff) != 170) { //不符合起始字节，删除
                        receiveBuffer.remove(1);
                        continue;
                    }
                    // The head is 5 bytes, or 6 when useMac is set, and the data length is always
                    // read from its last two bytes.
                    int ctLength = 5;
                    if (useMac)
                        ctLength = 6;
                    byte[] head = new byte[ctLength];
                    receiveBuffer.peek(head, 0, head.length);
                    //判断数据长度
                    int dataLength = Helper_Protocol.U16BytesToInt(head, head.length - 2);
                    // A length over 1024 marks the start byte as false, so only that one byte is
                    // dropped and the search goes on from the next.
                    if (dataLength < 0 || dataLength > 1024) {
                        receiveBuffer.remove(1);
                        Log.d("Debug", "数据长度错误！");
                        continue;
                    }
                    //判断数据长度
                    if (receiveBuffer.length() < dataLength + ctLength + 2) {//实际帧长 = 数据长度 + 不定长数组长度 + CRC高低位校验长度
                        // Example: dataLength 12 with a 5-byte head needs 12 + 5 + 2 = 19 buffered
                        // bytes; until then the loop waits and parses the head again from scratch.
                        receiveLock.wait(10);
                        continue;
                    }
                    //获取消息帧，并校验CRC是否正确
                    receiveBytes = new byte[dataLength + ctLength + 2];
                    receiveBuffer.peek(receiveBytes, 0, receiveBytes.length);
                    // Bytes are removed only after the whole frame is copied, so a frame that
                    // later fails its CRC is discarded whole, not byte by byte.
                    receiveBuffer.remove(receiveBytes.length); //成功获取后，最终进行剔除
                } catch (Exception ex) {
                    Log.d("Debug", "处理接收到的数据异常：" + ex.getMessage());
                }
            }
            if (receiveBytes != null) {
                BaseFrame baseFrame = new BaseFrame(receiveBytes);
                if (baseFrame.CheckCRC()) //验证校验正确
                {
                    if (useMac && baseFrame._Serial_Mac != serialMac) {
                        //判断有效的 Mac 地址
                        continue;
                    }
                    if (baseFrame._CW._CW_12.equals("0")) {
                        Log.d("Debug", "Recive：" + Helper_String.PrintHexString(baseFrame.GetByteData(useMac)));
                        //MID 为 0x80、0xA0 的帧不作为应答
                        if ((baseFrame._CW._CW_MID & 0xff) != 128 && (baseFrame._CW._CW_MID & 0xff) != 160) {
                            // Replies with MID 0x80 or 0xA0 are only logged. Any other reply
                            // overwrites lastFrame, so one not collected before the next arrives
                            // is lost, and notify wakes just one waiting caller.
                            synchronized (responseLock) //等待中的帧
                            {
                                lastFrame = baseFrame;
                                responseLock.notify();
                            }
                        }
                    } else {
                        // Only uploaded frames are counted in frameCount.
                        handleFrame(baseFrame);
                        frameCount++;
                    }
                } else {
                    Log.d("Debug", "CRC异常");
                }
            }
        }
    }

    //#endregion

    /// <summary>
    /// 处理主动上传的帧，将 EPC 数据交给监听者
    /// </summary>
    public void handleFrame(BaseFrame baseFrame) {
        ControlWord cw = baseFrame._CW;
        // Tag data comes as MID 0, 32 or 48 with _CW_8_11 "0010", and each builds an EPCModel from
        // the frame data with a different second argument: 0, 1 or 2. MID 1 with "0010", MID 18
        // with "0001" and every other combination produce no output.
        if (cw._CW_MID == 0 && cw._CW_8_11.equals("0010")) {
            EPCModel model = new EPCModel(baseFrame._Data, 0);
            Log.d("EPC", "接收到：EPC：" + model._EPC);
            outputListener.OutPutEPC(model);
        } else if (cw._CW_MID == 32 && cw._CW_8_11.equals("0010")) {
            EPCModel model = new EPCModel(baseFrame._Data, 1);
            outputListener.OutPutEPC(model);
        } else if ((cw._CW_MID == 1 && cw._CW_8_11.equals("0010"))
                || (cw._CW_MID == 18 && cw._CW_8_11.equals("0001"))) {
            //这两类帧不输出
        } else if (cw._CW_MID == 48 && cw._CW_8_11.equals("0010")) {
            EPCModel model = new EPCModel(baseFrame._Data, 2);
            Log.d("EPC", "接收到：EPC：" + model._EPC);
            outputListener.OutPutEPC(model);
        }
    }

    //#region <<等待接受并返回某一个指令>>

    /// <summary>
    /// 等待接受并返回某一个指令
    /// </summary>
    /// <param name="cmd_MT">控制字第 8-11 位</param>
    /// <param name="cmd_MID">指令的 MID</param>
    /// <param name="timeout">超时时间（毫秒），小于 0 时为 3000</param>
    /// <returns>匹配的帧，超时或不匹配时为 null</returns>
    public BaseFrame waitRawFrame(String cmd_MT, byte cmd_MID,int timeout) {
        // A negative timeout becomes 3000 ms. A reply already in lastFrame is judged at once;
        // otherwise the wait is split into three slices of timeout/3, and a mismatching reply is
        // discarded before the next slice. Example: 3000 gives up to three 1000 ms waits, while a
        // timeout of 0 to 2 gives wait(0), which lasts until a notify. lastFrame is always cleared
        // when judged, so a reply reaches at most one caller.
        if (timeout < 0) timeout = 3000;
        BaseFrame result = null;
        try {
            synchronized (responseLock) //等待相应的帧
            {
                BaseFrame lastFrame = this.lastFrame;
                if (lastFrame == null) {
                    for (int i = 0; i < 3; i++) {
                        // A wake-up that leaves lastFrame null simply moves on to the next slice.
                        responseLock.wait(timeout / 3);
                        if (this.lastFrame != null) {
                            if (!cmd_MT.equals(this.lastFrame._CW._CW_8_11)|| cmd_MID != this.lastFrame._CW._CW_MID) {
                                this.lastFrame = null;
                                continue;
                            }
                            result = this.lastFrame;
                            this.lastFrame = null;
                            break;
                        }
                    }
                } else {
                    if (!cmd_MT.equals(lastFrame._CW._CW_8_11)|| cmd_MID != this.lastFrame._CW._CW_MID) {
                        this.lastFrame = null;
                    } else {
                        result = lastFrame;
                        this.lastFrame = null;
                    }
                }
            }
            if (result == null) return null;
            // The caller gets a new frame parsed from the reply's bytes via GetByteData(false),
            // not the object shared with the receive loop.
            return new BaseFrame(result.GetByteData(false));
        } catch (Exception ex) {
            Log.d("Debug", "Receive data exception:" + ex.getMessage());
            return null;
        }
    }

    /**
     * Matches replies just as waitRawFrame does, but takes MT and MID from the class name. The
     * name is split on "_", part 1 is the MT string and the first byte of hex part 2 is the MID.
     * Example: "pkg.Frame_0010_21" gives MT "0010" and MID 0x21. If parsing fails, the defaults ""
     * and -1 are used for matching.
     */
    public <T extends BaseFrame> T receiveFrame(Class<T> type, int timeout) {
        if (timeout < 0) timeout = 3000;
        T result = null;
        try {
            //#region 获取到当前帧的参数
            String typeName = type.getName();
            String cmd_MT = "";
            byte cmd_MID = -1;
            try
            {
                String[] cmds = typeName.split("_");

                cmd_MT = cmds[1];
                cmd_MID = Helper_String.hexStringToBytes(cmds[2])[0];
            }
            catch (Exception ex) { }
            //#endregion

            T frame = type.newInstance();
            // The instance was created before waiting, so a type that cannot be instantiated
            // returns null without consuming any reply.
            synchronized (responseLock) //等待相应的帧
            {
                BaseFrame lastFrame = this.lastFrame;

                if (lastFrame == null) {
                    for (int i = 0; i < 3; i++) {
                        responseLock.wait(timeout / 3);
                        if (this.lastFrame != null) {
                            if (!cmd_MT.equals(this.lastFrame._CW._CW_8_11) || cmd_MID != this.lastFrame._CW._CW_MID) {
                                this.lastFrame = null;
                                continue;
                            }
                            result = (T)this.lastFrame;
                            this.lastFrame = null;
                            break;
                        }
                    }
                } else {
                    if (!cmd_MT.equals(lastFrame._CW._CW_8_11) || cmd_MID != this.lastFrame._CW._CW_MID) {
                        this.lastFrame = null;
                    } else {
                        result = (T)lastFrame;
                        this.lastFrame = null;
                    }
                }
            }
            if (result == null) return null;
            // Copies the matched reply's fields into the new instance, so the caller receives an
            // object of the requested class.
            frame._CW = result._CW;
            frame._Serial_Mac = result._Serial_Mac;
            frame._Data_Len = result._Data_Len;
            frame._Data = result._Data;
            frame._CRC = result._CRC;
            return frame;
        } catch (Exception ex) {
            Log.d("Debug", "Receive data exception:" + ex.getMessage());
            return null;
        }
    }

    //#endregion

    //#region <<等待接受并返回某一个指令>>
    public <T extends BaseFrame> T receiveFrame(Class<T> type) {
        return receiveFrame(type, 3000);
    }

    /// <summary>
    /// 等待接受并返回某一个指令，超时 3000 毫秒
    /// </summary>
    /// <param name="cmd_MT">控制字第 8-11 位</param>
    /// <param name="cmd_MID">指令的 MID</param>
    /// <returns>匹配的帧，超时或不匹配时为 null</returns>
    public BaseFrame waitRawFrame(String cmd_MT, byte cmd_MID) {
        return waitRawFrame(cmd_MT, cmd_MID, 3000);
    }

}
