/*
 * Maven goal that uploads a deployment like uploadAll, except that each dependency file is first
 * checked against the server by name and size and is sent only when the check returns false. The
 * main jar and any application properties files are always sent, and then a finish notice reports
 * success or failure. Version and credentials come first, and a null version stops the goal before
 * any request. Every later call in the run shares one random code, project name and version.
 */
package net.zenviren.httpdeploy;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.zenviren.httpdeploy.util.UploadUtil;
import net.zenviren.httpdeploy.util.VersionUtil;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "uploadMain", defaultPhase = LifecyclePhase.PACKAGE)
public class UploadMain extends AbstractMojo {

	private Random random = new Random();

    /**
     * Build output directory.
     */
    @Parameter(defaultValue = "${project.build.directory}", required = true)
    private File outputDirectory;

    @Parameter( defaultValue = "${project.build.finalName}", readonly = true )
    private String finalName;

    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    private MavenProject project;

    @Parameter(property = "deployURL", required = true)
    private String deployURL;

    @Parameter(property = "delGitProperties", required = false, defaultValue = "true")
    private boolean delGitProperties;

    public void execute() throws MojoExecutionException, MojoFailureException {
        Log log = this.getLog();
        // Between 0 and 999998, drawn once per run and shared by all calls below.
        int randomCode = random.nextInt(999999);
        String outputPath = this.outputDirectory.getAbsolutePath();
        String projectName = project.getArtifactId();
        String[] nameAndPwd = new String[0];
        String version = null;
        try {
            version = VersionUtil.buildVersionProperties(project, outputDirectory, delGitProperties, log);
            if(version == null) {//版本号为空，不执行部署
            	return;
            }
            log.info("执行uploadMain！projectName="+projectName+"; version="+version+"; deployURL="+deployURL);
            nameAndPwd = UploadUtil.getNameAndPassword(deployURL);
        } catch (Exception e) {
            throw new MojoFailureException("执行失败！", e);
        }
        try {
            //上传可执行的jar
        	String mainjar = outputPath + "/" + finalName + ".jar";
        	UploadUtil.uploadFile(deployURL, nameAndPwd, mainjar, "mainJar", randomCode, projectName, version, log);

            //上传依赖的jar包，服务器上已有的不再上传
            File libsdir = new File(outputPath + "/dependency");
            // Checked after the main jar was sent, so a missing folder ends in a failed finish
            // notice.
            if(!libsdir.exists()) {
            	throw new Exception("dependency目录不存在！");
            }
            File[] files = libsdir.listFiles();
            for(File f : files) {
            	// The check gets only the file name and its length in bytes, e.g. lib-1.2.jar and
            	// 48213; a true result skips that upload.
            	if(!UploadUtil.checkCopyLibsJar(deployURL, nameAndPwd, f.getName(), f.length(), randomCode, projectName, version, log)) {
            		UploadUtil.uploadFile(deployURL, nameAndPwd, f.getAbsolutePath(), "libs", randomCode, projectName, version, log);
            	}
            }

            //上传配置文件
            List<Path> plist = UploadUtil.getApplicationPropertiesPathList(outputDirectory);
            // With no properties files found, only a warning is logged and the run can still
            // succeed.
            if(plist.size()>0) {
            	for(Path prepPath : plist) {
                	UploadUtil.uploadFile(deployURL, nameAndPwd, prepPath.toAbsolutePath().toString(), "resources", randomCode, projectName, version, log);
            	}
            } else {
                log.warn("deploy/sample目录下没有找到appliation.properties文件！folder="+UploadUtil.getApplicationSampleDir(outputDirectory));
            }

            //执行所有文件上传完毕后的后续步骤
        	UploadUtil.finishUpload(deployURL, nameAndPwd, true, randomCode, projectName, version, log);
        	// Value logged for moduleVersion.config, e.g. "web, web-1.0.jar, v3", the same shape
        	// AutoDeploy sends.
        	log.info("moduleVersion.config配置值为："+projectName+", "+finalName + ".jar, "+version);
        } catch (Exception e) {
        	// If this call throws, its exception replaces the MojoFailureException below.
        	UploadUtil.finishUpload(deployURL, nameAndPwd, false, randomCode, projectName, version, log);
            throw new MojoFailureException("执行失败！", e);
        }
    }
}
