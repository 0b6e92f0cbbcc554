/*
 * Maven goal, bound to the package phase by default, that tells a deploy server to deploy an
 * artifact this goal does not upload itself. A first guarded stage builds the version through
 * VersionUtil and calls UploadUtil.getNameAndPassword on the deploy URL, and a null version ends
 * the goal early. A second stage builds a version message and hands it, with the deploy ids, to
 * AutoDeployProcessor. An exception in either stage is rethrown as a MojoFailureException, failing
 * the build.
 */
package net.zenviren.httpdeploy;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.zenviren.httpdeploy.socket.AutoDeployProcessor;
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

@Mojo(name = "autoDeploy", defaultPhase = LifecyclePhase.PACKAGE)
public class AutoDeploy extends AbstractMojo {

    /**
     * Build output directory.
     */
    @Parameter(defaultValue = "${project.build.directory}", required = true)
    private File outputDirectory;

    @Parameter( defaultValue = "${project}", readonly = true, required = true )
    private MavenProject project;

    @Parameter(property = "delGitProperties", required = false, defaultValue = "true")
    private boolean delGitProperties;

    @Parameter( defaultValue = "${project.build.finalName}", readonly = true )
    private String finalName;

    @Parameter(property = "deployURL", required = true)
    private String deployURL;

    @Parameter(property = "autoDeployIds", required = false, defaultValue = "")
    private String autoDeployIds;

    public void execute() throws MojoExecutionException, MojoFailureException {
        Log log = this.getLog();
        String projectName = project.getArtifactId();
        String version = null;
        try {
        	version = VersionUtil.buildVersionProperties(project, outputDirectory, delGitProperties, log);
            if(version == null) {//版本号为空，不执行部署
            	return;
            }
            log.info("执行AutoDeploy！projectName="+projectName+"; version="+version+"; deployURL="+deployURL);
            // Its result is not kept; calling it inside this try makes any exception it raises
            // fail the build before the server is contacted.
            UploadUtil.getNameAndPassword(deployURL);
        } catch (Exception e) {
            throw new MojoFailureException("执行失败！", e);
        }
        try {
            //组装版本信息，通知服务器自动部署
            String jarFileName = finalName + ".jar";
            // Group ids ending in .vue or containing .vue. get a .vuejar name instead, e.g.
            // finalName web-1.0 gives web-1.0.vuejar.
            if(project.getGroupId().endsWith(".vue") || project.getGroupId().contains(".vue.")) {
            	jarFileName = finalName + ".vuejar";
            }
            // e.g. artifactId web, web-1.0.jar and version v3 give "web, web-1.0.jar, v3".
            String versionMsg = projectName+", "+jarFileName+", "+version;
            // A -DautoDeployIds system property wins over the plugin parameter even when it is
            // empty, and an empty value then fails the check below.
            String deployIds = System.getProperty("autoDeployIds");
            if(deployIds == null) {
            	deployIds = autoDeployIds;
            }
            if(deployIds == null || deployIds.length() == 0) {
            	throw new Exception("执行失败！没有配置autoDeployIds！");
            }
            // Split on commas without trimming, so "a, b" yields "a" and " b".
            List<String> deployIdList = Arrays.asList(deployIds.split(","));
            AutoDeployProcessor proc = new AutoDeployProcessor(deployURL, deployIdList, versionMsg, log);
    		proc.execute();
        } catch (Exception e) {
            throw new MojoFailureException("执行失败！", e);
        }
    }
}
