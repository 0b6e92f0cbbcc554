/*
 * Writes a version.properties file into the classes folder under the output directory, holding the
 * artifact id, project version, build time and a tag, and returns that tag. The file is rewritten
 * when git.properties sits there or when no version.properties exists yet; otherwise the existing
 * file is reused. When git.properties is present, its last tag replaces the default tag, the
 * project version, and its git fields are copied over. A tag that differs from the project version
 * must appear in the git ls-remote --tags output.
 */
package net.zenviren.httpdeploy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

public class VersionUtil {

	/**
	 * 构造生成version.tag等信息，保存路径与git.properties一致
	 * @param project
	 * @param outputDirectory
	 * @param delGitProperties 是否删除git.properties
	 * @param log
	 * @return
	 * @throws Exception
	 */
	public static String buildVersionProperties(MavenProject project, File outputDirectory, boolean delGitProperties,
			Log log) throws Exception {
		try {
			Path classes = outputDirectory.toPath().resolve("classes");
			Path gitpath = classes.resolve("git.properties");
			Path versionPath = classes.resolve("version.properties");

			// With only version.properties present, nothing is rewritten and its stored tag is
			// returned.
			boolean updateVersionPrep = false;
			if (Files.exists(gitpath)) {
				updateVersionPrep = true;
			} else {
				if (!Files.exists(versionPath)) {
					updateVersionPrep = true;
				}
			}
			//更新version.properties
			if (updateVersionPrep) {
				// LinkedHashMap keeps insertion order, so the keys are written to the file in the
				// order they are put here.
				Map versionMap = new LinkedHashMap();
				versionMap.put("version.projectName", project.getArtifactId());
				versionMap.put("version.projectVersion", project.getVersion());

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
				versionMap.put("version.buildTime", df.format(new Date()));

				//默认tag=projectVersion
				versionMap.put("version.tag", project.getVersion());

				if (Files.exists(gitpath)) {
					Properties prep = loadProperties(gitpath, log);

					//获取git tag
					String tag = prep.getProperty("git.tags");
					if (tag != null && tag.length() > 0) {
						// For "v1.0,v1.1", j is 4 and the tag becomes "v1.1"; a value that starts
						// with a comma gives j of 0 and is kept whole.
						int j = tag.lastIndexOf(",");
						if (j > 0) {//可能有多个tag
							tag = tag.substring(j + 1);
						}
						versionMap.put("version.tag", tag);
					}
					// A missing key gives null, which writeProperties writes as the text "null".
					versionMap.put("git.branch", prep.getProperty("git.branch"));
					versionMap.put("git.commit.id", prep.getProperty("git.commit.id"));
					versionMap.put("git.build.version", prep.getProperty("git.build.version"));

					//删除git.properties
					if (delGitProperties) {
						// Deletion comes only after every needed value has been copied into the
						// map.
						Files.deleteIfExists(gitpath);
					}
				}

				Files.createDirectories(classes);
				writeProperties(versionMap, versionPath, "build by http-deploy.");
				log.info("成功生成version.properties文件！");
			}
			// If the file cannot be read, loadProperties returns empty Properties and the returned
			// tag is null.
			Properties vprep = loadProperties(versionPath, log);
			// The remote check runs only right after a rewrite, so a reused version.properties is
			// not checked again.
			if (updateVersionPrep) {
				checkRemoteTag(project, vprep);
			}
			return vprep.getProperty("version.tag");
		} catch (Exception e) {
			throw new Exception("buildVersionProperties出错！", e);
		}
	}

	/**
	 * 成功返回true，tag未push到远端则抛出异常！
	 * @param project
	 * @param vprep
	 * @return
	 * @throws Exception
	 */
	private static boolean checkRemoteTag(MavenProject project, Properties vprep) throws Exception {
		String vtag = vprep.getProperty("version.tag");
		if (project.getVersion().equals(vtag)) {
			//不需要push远程tag
			return true;
		}
		String cmd = "git ls-remote --tags";
		String tagstr = RunCmdUtil.exec(cmd, project.getBasedir());
		String[] sarr = tagstr.split("\n");
		// Matches lines such as "refs/tags/v1.1" and also the peeled "refs/tags/v1.1^{}" entry
		// that git lists for annotated tags.
		String estr1 = "/" + vtag;
		String estr2 = "/" + vtag + "^{}";//可能存在tag + ^{}后缀
		for (String str : sarr) {
			str = str.trim();
			if (str.endsWith(estr1) || str.endsWith(estr2)) {
				return true;
			}
		}

		throw new Exception("该Tag尚未push到远端，请先执行push操作！tag=" + vtag);
	}

	/**
	 * Lines are written as-is with no Properties escaping, in UTF-8, and any existing file is
	 * replaced.
	 */
	public static void writeProperties(Map map, Path filePath, String comment) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (comment != null && comment.length() > 0) {
			lines.add("#" + comment);
		}
		for (Object k : map.keySet()) {
			lines.add(k + "=" + map.get(k));
		}
		Files.write(filePath, lines, Charset.forName("UTF-8"));
	}

	/**
	 * Never throws: any failure is logged and the Properties loaded so far, possibly none, are
	 * returned.
	 */
	public static Properties loadProperties(Path path, Log log) {
		Properties prep = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path.toFile());
			prep.load(fis);
		} catch (Exception e) {
			log.error("loadProperties出错！path=" + path, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return prep;
	}

}
