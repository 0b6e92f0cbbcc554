/*
 * Maven goal for front-end modules that can run an npm build, packs the build output folder into a
 * jar through VueUtil, uploads that single jar and sends a finish notice. The version and
 * credentials come first, and a null version stops the goal before any build or request. Its
 * finish calls pass an extra trailing true that the other upload goals omit. A failure after the
 * version step sends a failed finish notice and fails the build.
 */
package net.zenviren.httpdeploy;

import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import net.zenviren.httpdeploy.util.UploadUtil;
import net.zenviren.httpdeploy.util.VersionUtil;
import net.zenviren.httpdeploy.util.VueUtil;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "uploadVue", defaultPhase = LifecyclePhase.PACKAGE)
public class UploadVue extends AbstractMojo {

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

    /**
     * The literal value empty turns the npm step off.
     */
    @Parameter(property = "npmBuildCmd", required = false, defaultValue = "npm run build")
    private String npmBuildCmd;

    /**
     * Name of the build output folder, passed to VueUtil.vueJar for packing.
     */
    @Parameter(property = "distDir", required = false, defaultValue = "dist")
    private String distDir;

    public void execute() throws MojoExecutionException, MojoFailureException {
        Log log = this.getLog();
        int randomCode = random.nextInt(999999);
        String projectName = project.getArtifactId();
        String[] nameAndPwd = new String[0];
        String version = null;
        try {
            version = VersionUtil.buildVersionProperties(project, outputDirectory, delGitProperties, log);
            if(version == null) {//版本号为空，不执行部署
            	return;
            }
            log.info("执行uploadVue！projectName="+projectName+"; version="+version+"; deployURL="+deployURL);
            nameAndPwd = UploadUtil.getNameAndPassword(deployURL);
        } catch (Exception e) {
            throw new MojoFailureException("执行失败！", e);
        }
        try {
            boolean runNpmBuild = true;
            // Only presence counts: -DskipNpmBuild=false still skips the build.
            if(System.getProperty("skipNpmBuild") != null) {
            	runNpmBuild = false;
            }
            // Both switches are checked, so either one alone skips the npm step.
            if(runNpmBuild && !"empty".equals(npmBuildCmd)) {
                log.info("开始执行npm编译！");
            	long startTime = System.currentTimeMillis();
                VueUtil.vueBuild(project, npmBuildCmd);
                log.info("完成npm编译，耗时："+(System.currentTimeMillis()-startTime)+"毫秒！");
            }
            log.info("开始执行dist打包！");

            // This path is the upload source and, through its file name, the jar name logged
            // below, in place of the finalName.jar used by the other goals.
            Path jarp = VueUtil.vueJar(project, finalName, outputDirectory, distDir);

            //上传打包好的vue文件
        	String mainjar = jarp.toString();
        	String verJarFileName = jarp.getFileName().toString();
        	UploadUtil.uploadFile(deployURL, nameAndPwd, mainjar, "vueJar", randomCode, projectName, version, log);

            //执行所有文件上传完毕后的后续步骤
        	UploadUtil.finishUpload(deployURL, nameAndPwd, true, randomCode, projectName, version, true, log);
        	log.info("moduleVersion.config配置值为："+projectName+", "+verJarFileName+", "+version);
        } catch (Exception e) {
        	// Passes the same trailing true as the success call; if it throws, that exception
        	// replaces the one below.
        	UploadUtil.finishUpload(deployURL, nameAndPwd, false, randomCode, projectName, version, true, log);
            throw new MojoFailureException("执行失败！", e);
        }
    }
}
