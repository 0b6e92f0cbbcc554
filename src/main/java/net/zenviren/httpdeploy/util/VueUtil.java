/*
 * Runs the npm build command in the project base directory, then packs the dist folder into a
 * .vuejar file with the jar tool. vueJar needs version.properties already in the classes folder,
 * so buildVersionProperties must run first. That file is copied into dist so it ends up inside the
 * archive.
 */
package net.zenviren.httpdeploy.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.maven.project.MavenProject;

public class VueUtil {

	/**
	 * 执行vue打包，执行失败抛出异常
	 * @param project
	 * @param npmBuildCmd
	 * @throws Exception
	 */
	public static void vueBuild(MavenProject project, String npmBuildCmd) throws Exception {
		String cmd = npmBuildCmd;
		if (RunCmdUtil.isWindowsOS()) {
			cmd = "cmd /c " + cmd;
		}
		String resp = RunCmdUtil.exec(cmd, project.getBasedir(), "UTF-8");
		// Failure is judged only by the text "npm ERR!" appearing in the captured output.
		if (resp.contains("npm ERR!")) {
			throw new Exception("npm run build执行失败！");
		}
	}

	/**
	 * 将dist文件夹打包成vuejar到target目录下，并自动复制版本信息文件version.properties
	 * @param project
	 * @param finalName
	 * @param outputDirectory
	 * @param distDir
	 * @return
	 * @throws Exception
	 */
	public static Path vueJar(MavenProject project, String finalName, File outputDirectory, String distDir)
			throws Exception {
		Path distp = project.getBasedir().toPath().resolve(distDir);
		if (!Files.exists(distp)) {
			throw new Exception("dist文件不存在！path=" + distp.toString());
		}
		String dir = distp.toString();

		Path target = outputDirectory.toPath().toAbsolutePath();
		if (!Files.exists(target)) {
			Files.createDirectories(target);
		}
		Path jarp = target.resolve(finalName + ".vuejar");

		//复制version.properties到dist目录下
		Path verp = target.resolve("classes").resolve("version.properties");
		if (!Files.exists(verp)) {
			throw new Exception("version.properties文件不存在！path=" + verp.toString());
		}
		// REPLACE_EXISTING overwrites a copy left in dist by an earlier build.
		Files.copy(verp, distp.resolve("version.properties"), StandardCopyOption.REPLACE_EXISTING);

		// -C with "." adds the contents of dist rather than the folder itself, so dist/index.html
		// becomes index.html at the archive root.
		String cmd = "jar cvf " + jarp.toString() + " -C " + dir + " . ";
		RunCmdUtil.exec(cmd, null);
		// The command output is not inspected; the jar file existing afterwards is the success
		// test.
		if (!Files.exists(jarp)) {
			throw new Exception("jar打包失败，文件没有生成！path=" + jarp.toString());
		}
		return jarp;
	}

}
