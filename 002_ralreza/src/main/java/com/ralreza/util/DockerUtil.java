/*
 * Finds the container ID when the JVM runs in Docker by reading /proc/self/cgroup and taking the
 * text after the last slash of the first line that mentions "docker". A missing file, a read
 * failure or content with no such line all yield null.
 */
package com.ralreza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * 检测Java Vm所运行的环境是不是docker
 */
public final class DockerUtil {

	private DockerUtil(){}

	/**
	 * 判断是否为docker环境
	 * 
	 * @return 如果为docker环境，返回docker UUID
	 */
	public static String getDockerUUID() {
		File file = new File("/proc/self/cgroup");
		if (file.exists()) {
			try (FileInputStream input = new FileInputStream(file)) {
				// IOUtils reads the whole stream with the platform default charset.
				String string = IOUtils.toString(input);
				return getDockerUUID(string);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}
	/**
	 * 判断指定文件内文件是不是docker的，如果是返回Docker UUID
	 * 
	 * @param cgoupFileContent
	 *            样例文件： 10:memory:/system.slice/docker-4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2.
	 *            scope 9:pids:/system.slice/docker-4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2.scope
	 *            8:perf_event:/ 7:blkio:/system.slice/docker-4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2.
	 *            scope 6:cpuacct,cpu:/docker/4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2
	 * @return 第一个含有docker的行中最后一个'/'之后的部分；没有这样的行则返回null
	 */
	public static String getDockerUUID(String cgoupFileContent) {
		// Both LF and CRLF line endings are accepted.
		String[] contents = cgoupFileContent.split("\\r?\\n");
		for (String content : contents) {
			if (content.contains("docker")) {
				int index = content.lastIndexOf('/');
				// For "6:cpuacct,cpu:/docker/<id>" this returns <id>; for a
				// "/system.slice/docker-<id>.scope" line it returns the whole last segment, prefix
				// and suffix included; a line with no slash is returned whole.
				String containersID = content.substring(index + 1);
				return containersID;
			}
		}
		return null;
	}
}
