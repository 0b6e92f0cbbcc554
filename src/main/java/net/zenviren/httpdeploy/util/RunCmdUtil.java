package net.zenviren.httpdeploy.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

public class RunCmdUtil {

	/**
	 * 是否为Windows系统
	 * @return
	 */
	public static boolean isWindowsOS() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * 使用系统默认字符集执行命令
	 * @param cmd
	 * @param dir 执行目录，null时为当前目录
	 * @return 命令的标准输出和错误输出
	 * @throws Exception
	 */
	public static String exec(String cmd, File dir) throws Exception {
		return exec(cmd, dir, Charset.defaultCharset().name());
	}

	/**
	 * 执行命令并等待结束，不判断退出码，由调用者判断输出内容
	 * @param cmd
	 * @param dir 执行目录，null时为当前目录
	 * @param charset 输出内容的字符集
	 * @return 命令的标准输出和错误输出
	 * @throws Exception
	 */
	public static String exec(String cmd, File dir, String charset) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd.trim().split("\\s+"));
		pb.directory(dir);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = process.getInputStream();
		try {
			byte[] buff = new byte[2048];
			for (int i = is.read(buff); i != -1; i = is.read(buff)) {
				out.write(buff, 0, i);
			}
		} finally {
			is.close();
		}
		process.waitFor();
		return new String(out.toByteArray(), charset);
	}

}
