/*
 * Reads deploy credentials from a per-user config file, finds the sample properties files to send,
 * and makes the signed HTTP calls of an upload. These calls check whether the server can copy a
 * jar it already holds, upload a file, and close the upload. Every request shares one static HTTP
 * client and signs its fields with an MD5 over them plus the password, sending the login name but
 * not the password. checkCopyLibsJar and uploadFile report failure through their return value or
 * an exception, while finishUpload only logs.
 */
package net.zenviren.httpdeploy.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;
import net.zenviren.httpdeploy.Const;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.maven.plugin.logging.Log;

public class UploadUtil {
    /**
     * Shared by every request made in this class.
     */
    private static CloseableHttpClient httpclient = HttpClients.createDefault();

    /**
     * Prefers ~/.httpdeployconfig.properties and falls back to '.httpdeployconfig.prperties' only
     * when that one exists. Otherwise it returns the first path even though the file is missing,
     * so getNameAndPassword creates it there.
     */
    private static Path getHttpdeployconfigPath() {
        Path userhome = Paths.get(System.getProperty("user.home"));
        //使用 properties 结尾
        Path cf1 = userhome.resolve(".httpdeployconfig.properties");
        if (Files.exists(cf1)) {
            return cf1;
        }
        //兼容之前的版本，使用 prperties 结尾
        Path cf2 = userhome.resolve(".httpdeployconfig.prperties");
        if (Files.exists(cf2)) {
            return cf2;
        }
        //使用 properties 结尾
        return cf1;
    }

    /**
     * 从配置文件中读取登录名和密码，未找到配置项时追加空配置项并抛出异常
     */
    public static String[] getNameAndPassword(String deployURL) throws Exception {
        String name = null;
        String pwd = null;
        // Keys are prefixed with the bracketed deploy URL, so each URL has its own entries: for
        // URL U the lines read [U].loginName=... and [U].loginPassword=....
        String namekey = "[" + deployURL + "].loginName=";
        String pwdKey = "[" + deployURL + "].loginPassword=";
        Path cf = getHttpdeployconfigPath();
        boolean append = false;
        if (!Files.exists(cf)) {
            append = true;
        } else {
            List<String> lines = Files.readAllLines(cf, Charset.forName("UTF-8"));
            // Every line is checked, so when a key appears more than once the last value wins.
            for (String s : lines) {
                s = s.trim();
                if (s.startsWith(namekey)) {
                    name = s.substring(namekey.length()).trim();
                }
                if (s.startsWith(pwdKey)) {
                    pwd = s.substring(pwdKey.length()).trim();
                }
            }
        }
        // Both keys present but either value empty fails without touching the file.
        if (name != null && pwd != null) {
            if (name.length() != 0 && pwd.length() != 0) {
                return new String[]{name, pwd};
            }
            throw new Exception("用户名或密码尚未配置！配置文件路径为：" + cf.toAbsolutePath().toString());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(namekey + "\n");
        sb.append(pwdKey + "\n");
        // When the file or a key is missing, both empty key lines are appended, creating the file
        // if needed so the user can fill them in, and the call still fails.
        Files.write(cf, sb.toString().getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        throw new Exception("用户名或密码尚未配置！配置文件路径为：" + cf.toAbsolutePath().toString());
    }

    /**
     * 示例文件夹路径
     *
     * @param outputDirectory
     * @return
     */
    public static Path getApplicationSampleDir(File outputDirectory) {
        // An outputDirectory of /p/target resolves to /p/deploy/sample.
        return outputDirectory.toPath().resolveSibling("deploy").resolve("sample").toAbsolutePath();
    }

    /**
     * 示例文件夹中的需要更新的配置文件
     *
     * @param outputDirectory
     * @return
     */
    public static List<Path> getApplicationPropertiesPathList(File outputDirectory) {
        // Only files directly in the sample folder are checked, and a name must end in
        // .properties. Names starting with bootstrap or loader, module.properties and
        // version.properties are left out; application.properties and every other .properties file
        // are kept.
        List<Path> plist = new ArrayList<Path>();
        //自动更新 sample 文件夹中的配置文件
        Path samplePath = getApplicationSampleDir(outputDirectory);
        if (Files.exists(samplePath) && Files.isDirectory(samplePath)) {
            for (File f : samplePath.toFile().listFiles()) {
                String fname = f.getName();
                boolean upload = false;
                if (fname.endsWith(".properties")) {
                    if ("application.properties".equals(fname)) {
                        upload = true;
                    } else if (fname.startsWith("bootstrap")) {
                        upload = false;
                    } else if (fname.startsWith("loader")) {
                        upload = false;
                    } else if ("module.properties".equals(fname)) {
                        upload = false;
                    } else if ("version.properties".equals(fname)) {
                        upload = false;
                    } else {
                        upload = true;
                    }
                }
                if (upload) {
                    plist.add(f.toPath());
                }
            }
        }
        return plist;
    }

    /**
     * 检查是否可以直接复制服务端的jar包
     */
    public static boolean checkCopyLibsJar(String deployURL, String[] nameAndPwd, String jarName, long jarLength, int tmpRandomCode, String projectName, String version, Log log) throws Exception {
        String url = deployURL + "/deploy/upload/copyjar";
        CloseableHttpResponse response = null;
        String respjson = null;
        try {
            // The sign covers jarName, jarLength, projectName, version, tmpRandomCode and
            // password, concatenated in that order without separators.
            String signValue = jarName + jarLength + projectName + version + tmpRandomCode + nameAndPwd[1];
            String sign = DigestUtils.md5Hex(signValue);
            HttpPost httppost = new HttpPost(url);
            List<BasicNameValuePair> plist = new ArrayList<BasicNameValuePair>();
            plist.add(new BasicNameValuePair("jarName", jarName));
            plist.add(new BasicNameValuePair("jarLength", String.valueOf(jarLength)));
            plist.add(new BasicNameValuePair("projectName", projectName));
            plist.add(new BasicNameValuePair("version", version));
            plist.add(new BasicNameValuePair("tmpRandomCode", String.valueOf(tmpRandomCode)));
            plist.add(new BasicNameValuePair("loginName", nameAndPwd[0]));
            plist.add(new BasicNameValuePair("sign", sign));
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(plist, "UTF-8");
            httppost.setEntity(reqEntity);
            response = httpclient.execute(httppost);
            respjson = EntityUtils.toString(response.getEntity());
            // A status other than 200 or a JSON code other than 10000 returns false, and optInt
            // gives 0 when code is absent; only when both checks pass does the method return true.
            if (response.getStatusLine().getStatusCode() != 200) {
                return false;
            }
            JSONObject jsobj = JSONObject.fromObject(respjson);
            int code = jsobj.optInt("code");
            if (code != 10000) {
                return false;
            }
        } catch (Exception e) {
            // Request and parse errors become one wrapped exception that names the jar.
            throw new Exception("checkCopyLibsJar出错！jarName=" + jarName, e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on every outcome and logs the raw response, which stays null if no response
            // body was read.
            log.info("直接复制服务端jar！jarName=" + jarName + "; tmpRandomCode=" + tmpRandomCode + "; response=" + respjson);
        }
        return true;
    }

    /**
     * 上传文件
     *
     * @param deployURL
     * @param nameAndPwd
     * @param filePath
     * @param fileType
     * @param tmpRandomCode
     * @param projectName
     * @param version
     * @param log
     * @throws Exception
     */
    public static void uploadFile(String deployURL, String[] nameAndPwd, String filePath, String fileType, int tmpRandomCode, String projectName, String version, Log log) throws Exception {
        String url = deployURL + "/deploy/upload/uploadjar";
        // A fileType of 'vueJar', in any letter case, switches to the vue upload endpoint; other
        // types use uploadjar.
        if ("vueJar".equalsIgnoreCase(fileType)) {
            url = deployURL + "/deploy/upload/uploadvuejar";
        }
        CloseableHttpResponse response = null;
        String respjson = null;
        try {
            // The sign is the MD5 of fileType, projectName, version, tmpRandomCode and password,
            // joined without separators.
            String signValue = fileType + projectName + version + tmpRandomCode + nameAndPwd[1];
            String sign = DigestUtils.md5Hex(signValue);
            HttpPost httppost = new HttpPost(url);
            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addPart("file", new FileBody(new File(filePath)))
                    .addPart("fileType", new StringBody(fileType, ContentType.TEXT_PLAIN))
                    .addPart("projectName", new StringBody(projectName, ContentType.TEXT_PLAIN))
                    .addPart("version", new StringBody(version, ContentType.TEXT_PLAIN))
                    .addPart("tmpRandomCode", new StringBody(String.valueOf(tmpRandomCode), ContentType.TEXT_PLAIN))
                    .addPart("loginName", new StringBody(nameAndPwd[0], ContentType.TEXT_PLAIN))
                    .addPart("sign", new StringBody(sign, ContentType.TEXT_PLAIN))
                    .addPart("clientVersion", new StringBody(String.valueOf(Const.ClientVersion), ContentType.TEXT_PLAIN))
                    .build();
            httppost.setEntity(reqEntity);
            response = httpclient.execute(httppost);
            respjson = EntityUtils.toString(response.getEntity());
            // A non-200 status or a code other than 10000 throws here, and the catch below wraps
            // it again with the file path, so callers get one exception with the server reply in
            // its cause.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("文件上传失败！filePath=" + filePath + "; result=" + respjson);
            }
            JSONObject jsobj = JSONObject.fromObject(respjson);
            int code = jsobj.optInt("code");
            if (code != 10000) {
                throw new Exception("文件上传失败！filePath=" + filePath + "; result=" + respjson);
            }
        } catch (Exception e) {
            throw new Exception("upload出错！filePath=" + filePath, e);
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.info("上传文件！filePath=" + filePath + "; tmpRandomCode=" + tmpRandomCode + "; response=" + respjson);
        }
    }

    /**
     * 结束上传
     *
     * @param deployURL
     * @param nameAndPwd
     * @param success
     * @param tmpRandomCode
     * @param projectName
     * @param version
     * @param log
     */
    public static void finishUpload(String deployURL, String[] nameAndPwd, boolean success, int tmpRandomCode, String projectName, String version, Log log) {
        // Uses the non-vue finish endpoint.
        finishUpload(deployURL, nameAndPwd, success, tmpRandomCode, projectName, version, false, log);
    }

    /**
     * 结束上传
     *
     * @param deployURL
     * @param nameAndPwd
     * @param success
     * @param tmpRandomCode
     * @param projectName
     * @param version
     * @param isVueJar
     * @param log
     */
    public static void finishUpload(String deployURL, String[] nameAndPwd, boolean success, int tmpRandomCode, String projectName, String version, boolean isVueJar, Log log) {
        String url = deployURL + "/deploy/upload/finish";
        if (isVueJar) {
            url = deployURL + "/deploy/upload/finishvuejar";
        }
        CloseableHttpResponse response = null;
        String respjson = null;
        try {
            // success is written as 'true' or 'false' at the start of the signed text, as in
            // 'true' + project + version + code + password.
            String signValue = success + projectName + version + tmpRandomCode + nameAndPwd[1];
            String sign = DigestUtils.md5Hex(signValue);
            HttpPost httppost = new HttpPost(url);
            List<BasicNameValuePair> plist = new ArrayList<BasicNameValuePair>();
            plist.add(new BasicNameValuePair("success", String.valueOf(success)));
            plist.add(new BasicNameValuePair("projectName", projectName));
            plist.add(new BasicNameValuePair("version", version));
            plist.add(new BasicNameValuePair("tmpRandomCode", String.valueOf(tmpRandomCode)));
            plist.add(new BasicNameValuePair("loginName", nameAndPwd[0]));
            plist.add(new BasicNameValuePair("sign", sign));
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(plist, "UTF-8");
            httppost.setEntity(reqEntity);
            response = httpclient.execute(httppost);
            respjson = EntityUtils.toString(response.getEntity());
            // Only status 200 with code 10000 returns quietly; every other outcome, exceptions
            // included, is logged and not thrown, so a failed finish does not stop the caller.
            if (response.getStatusLine().getStatusCode() == 200) {
                JSONObject jsobj = JSONObject.fromObject(respjson);
                int code = jsobj.optInt("code");
                if (code == 10000) {
                    return;
                }
            }
            log.error(new Exception("结束文件上传出错！success=" + success + "; result=" + respjson));
        } catch (Exception e) {
            log.error(new Exception("结束文件上传出错！success=" + success, e));
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Logs the final response on every path, including after the early return.
            log.info("文件上传结束！success=" + success + "; tmpRandomCode=" + tmpRandomCode + "; response=" + respjson);
        }
    }
}
