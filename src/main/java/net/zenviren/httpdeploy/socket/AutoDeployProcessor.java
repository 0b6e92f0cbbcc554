/*
 * Opens a socket to the deploy server, logs in, asks the server to update the given deploy ids,
 * then blocks until the server reports the outcome. execute calls connect. connect derives host
 * and port from the deploy URL, wraps the socket in a SocketDeal whose receive thread feeds
 * processReceivedMsg, and sends the login and update frames. The receive thread ends the wait
 * through setFinished, which shares the finished flag and finishExMsg with the polling loop in
 * execute. A null message means success; any other value becomes the exception execute throws.
 */
package net.zenviren.httpdeploy.socket;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import net.zenviren.httpdeploy.util.StringUtil;
import net.zenviren.httpdeploy.util.UploadUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.logging.Log;

public class AutoDeployProcessor {
    private Log log;

    private String deployURL;
    private List<String> updateDeployId;
    private String versionMsg;

    private Socket client;

    private SocketDeal socketDeal;

    /**
     * Written by the receive thread or by a failed connect, and read by the polling loop in
     * execute.
     */
    private volatile boolean finished = false;
    private String finishExMsg = null;

    public AutoDeployProcessor(String deployURL, List<String> updateDeployId, String versionMsg, Log log) {
        this.log = log;
        this.deployURL = deployURL;
        this.updateDeployId = updateDeployId;
        this.versionMsg = versionMsg;
    }

    public void execute() throws Exception {
        this.connect();
        // Polls every 100 ms up to 1000 times, so the wait lasts about 100 seconds; a failed
        // connect has already set finished, so the loop then exits on its first check.
        for (int i = 0; i < 1000; i++) {
            if (finished) {
                break;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!finished) {
            throw new Exception("等待服务器完成部署超时！");
        }
        if (finishExMsg != null) {
            throw new Exception(finishExMsg);
        }
    }

    synchronized private void connect() {
        // A second call keeps the open connection and sends nothing.
        if (client != null) {
            return;
        }
        String ip = null;
        int port = 0;
        try {
            URI uri = new URI(deployURL);
            ip = uri.getHost();
            port = uri.getPort();
            // getPort returns -1 when the URL has no port, so the HTTP default 80 is assumed
            // before subtracting one, giving socket port 79; a URL with port 8080 gives 8079.
            if (port == -1) {
                port = 80;
            }
            // socket端口=http端口-1
            port--;
            // 取路径中第一个非空段作为groupName
            String groupName = StringUtil.getSplitNotEmpty(uri.getPath(), "/", 1);
            log.info("socket服务端的ip和端口为：" + ip + ":" + port);
            client = new Socket(ip, port);
            socketDeal = new SocketDeal("AutoDeployProcessor", client, log) {
                @Override
                public void onReceiveMsg(String msgType, String msg) {
                    processReceivedMsg(msgType, msg);
                }
            };
            // The login frame goes out before the update request on the same socket, with a 100 ms
            // pause between them.
            this.sendLogin(groupName);
            Thread.sleep(100);
            this.sendUpdateDeployId();
        } catch (Exception e) {
            log.error("建立连接出错！deployUrl=" + this.deployURL + "; ip=" + ip + "; port=" + port, e);
            // Clearing client lets a later connect try again, and receiveExit makes execute fail
            // with the socket error text.
            client = null;
            receiveExit("socket连接失败！");
        }
    }

    /**
     * The login sign is the MD5 of name, time and password concatenated, so only the name and the
     * hash are written to the socket.
     */
    private static String calcSignMd5(String time, String[] nameAndPassword) throws Exception {
        String loginName = nameAndPassword[0];
        String loginPwd = nameAndPassword[1];
        return DigestUtils.md5Hex(loginName + time + loginPwd);
    }

    private void sendLogin(String groupName) throws Exception {
        String[] nameAndPassword = UploadUtil.getNameAndPassword(this.deployURL);
        // The deploy id is a fixed prefix followed by this machine's local address.
        String deployId = "mavenPlugIn_" + InetAddress.getLocalHost().getHostAddress();
        String time = String.valueOf(System.currentTimeMillis());
        String sign = calcSignMd5(time, nameAndPassword);
        SocketDeal.sendMsg(client, "login", nameAndPassword[0], time, sign, deployId, groupName);
        log.info("发送登录消息! ");
    }

    private void sendUpdateDeployId() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Payload is the ids joined by commas, then '#', then the version text; ids a and b with
        // version v1 give 'a,b#v1'.
        sb.append(StringUtils.join(updateDeployId, ","));
        sb.append("#");
        sb.append(versionMsg);
        String sendmsg = SocketDeal.sendMsg(client, "updateDeployId", sb.toString());
        log.info("发送自动更新消息! sendMsg=" + sendmsg);
    }

    public void setFinished(String finishExMsg) {
        // finishExMsg先于volatile的finished赋值，读到finished=true时必能读到finishExMsg
        this.finishExMsg = finishExMsg;
        this.finished = true;
    }

    private void receiveExit(String msg) {
        setFinished("执行exit指令！msg=" + msg);
    }

    /**
     * Runs on the SocketDeal receive thread: 'exit' ends the wait with an error, 'finishDeploy'
     * ends it with success, 'print' echoes server output, and any other type is ignored.
     */
    private void processReceivedMsg(String msgType, String msg) {
        if (msgType.equals("exit")) {
            receiveExit(msg);
        } else if (msgType.equals("print")) {
            System.out.print(msg);
        } else if (msgType.equals("finishDeploy")) {
            setFinished(null);
        }
    }
}
