/*
 * Frames messages over a socket as [[[type|||payload]]] and runs a background thread that
 * reassembles incoming frames and dispatches them. The constructor starts the receive thread at
 * once, so from then on the subclass gets onReceiveMsg calls on that thread. The static sendMsg
 * writes frames in the same format the receive loop parses. The thread ends, and calls stop, when
 * the peer closes the stream or a read fails.
 */
package net.zenviren.httpdeploy.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.maven.plugin.logging.Log;

public abstract class SocketDeal {
    private Log log;
    private String logName;
    private Socket sock;

    private Thread recvThread;

    /**
     * Set by stop and checked by the receive loop before each read pass.
     */
    private volatile boolean stopped;

    SocketDeal(String logName, Socket sock, Log log) {
        this.log = log;
        this.logName = logName;
        this.sock = sock;
        this.read();
    }

    void read() {
        //处理keep alive
        try {
            sock.setKeepAlive(true);
        } catch (SocketException e) {
            log.error("sock.setKeepAlive出错！", e);
        }
        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds decoded text across reads, because one frame may arrive split over several
                // chunks.
                StringBuffer sb = new StringBuffer();
                while (!stopped) {
                    try {
                        InputStream is = sock.getInputStream();
                        byte[] buff = new byte[2048];
                        // Each chunk is decoded as UTF-8 and appended, then up to 100 frames are
                        // taken out of the buffer before the next read.
                        for (int i = is.read(buff); i != -1; i = is.read(buff)) {
                            sb.append(new String(buff, 0, i, "UTF-8"));
                            //消息处理循环
                            for (int lp = 0; lp < 100; lp++) {
                                if (sb.length() == 0) {
                                    break;
                                }
                                int m = sb.indexOf("[[[");
                                int n = sb.indexOf("]]]");
                                if (m == -1) {
                                    if (n == -1) {
                                        //找不到消息开始标志和结束标志，清空缓存；末尾的"["可能是被截断的开始标志，保留并等待继续接收数据
                                        log.error("m=-1 && n=-1，清空StringBuffer！sb=" + sb.toString());
                                        // With buffer 'abc[[', '[[' is kept so a start marker
                                        // split across reads is not lost; when nothing is kept the
                                        // buffer is empty and the next pass stops.
                                        int keep = sb.toString().endsWith("[[") ? 2 : sb.toString().endsWith("[") ? 1 : 0;
                                        sb.delete(0, sb.length() - keep);
                                        if (keep > 0) {
                                            break;
                                        }
                                    } else {
                                        //找不到消息开始标志，但是找到结束标志，删除结束标志之前的数据
                                        log.error("m=-1 && n!=-1，删除结束标志之前的数据！delsb=" + sb.substring(0, n + 3));
                                        // With buffer 'xy]]][[[a', 'xy]]]' is dropped and '[[[a'
                                        // stays to wait for its end marker.
                                        sb.delete(0, n + 3);
                                    }
                                } else if (n == -1) {
                                    //找到消息开始标志，但是找不到结束标志，则等待继续接收数据
                                    break;
                                } else {
                                    //找到消息开始标志，也找到结束标志，即找到一条消息
                                    String msg = sb.substring(m + 3, n);
                                    //清理已接收的消息
                                    sb.delete(0, n + 3);
                                    // A failing handler is only logged, and the loop goes on with
                                    // the next frame.
                                    try {
                                        String msgType = "";
                                        // The type is the text before the first '|||';
                                        // 'print|||hi' gives type print and message hi, and
                                        // without '|||' the type is empty and the whole body is
                                        // the message.
                                        int k = msg.indexOf("|||");
                                        if (k != -1) {
                                            msgType = msg.substring(0, k);
                                            msg = msg.substring(k + 3);
                                        }
                                        onReceiveMsg(msgType, msg);
                                    } catch (Exception e) {
                                        log.error("onReceiveMsg出错！msg=" + msg, e);
                                    }
                                }
                            }
                        }
                        //对方关闭了连接（read返回-1），停止接收
                        break;
                    } catch (Exception e1) {
                        log.error("recvThread异常！", e1);
                        break;
                    }
                }
                // Reached after end of stream or a read error, and marks the receiver stopped.
                stop();
            }
        });
        recvThread.start();
        log.info("recvThread启动成功！logName" + this.logName);
    }

    /**
     * Sets the flag and interrupts the receive thread; the socket itself is not closed here.
     */
    public void stop() {
        log.info("开始停止recvThread！logName" + this.logName);
        stopped = true;
        recvThread.interrupt();
    }

    public abstract void onReceiveMsg(String msgType, String msg);

    /**
     * Joins the params with commas, wraps them as one frame, writes it and returns the frame text;
     * type login with params a and b gives [[[login|||a,b]]].
     */
    public static String sendMsg(Socket client, String msgType, String... params) throws Exception {
        String msg;
        //确保不被其他线程打断，不会同时往服务器发多条消息
        synchronized (client) {
            StringBuilder msgsb = new StringBuilder();
            for (String p : params) {
                if (msgsb.length() > 0) {
                    msgsb.append(",");
                }
                msgsb.append(p);
            }
            OutputStream outputStream = client.getOutputStream();
            //要与 SocketDeal.recvThread 结合使用，所以此处使用 [[[begin]]]格式
            msg = "[[[" + msgType + "|||" + msgsb.toString() + "]]]";
            outputStream.write(msg.getBytes("UTF-8"));
            // 立即发送，不等待缓存满
            outputStream.flush();
        }
        return msg;
    }
}
