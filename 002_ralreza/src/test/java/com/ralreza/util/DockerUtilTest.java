/*
 * Checks that getDockerUUID takes the id after /docker/ from the first cgroup line that has one,
 * with \r\n or \n line ends, and gives null when no line names docker.
 */
package com.ralreza.util;

import org.junit.Assert;
import org.junit.Test;

public class DockerUtilTest {

    @Test
    public void takesTheContainerIdFromTheFirstDockerLine() {
        final String cgroup = "8:perf_event:/\r\n"
                + "6:cpuacct,cpu:/docker/4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2\r\n"
                + "5:memory:/docker/other\n";
        Assert.assertEquals("4708d6b1c1bea647885b137f01f17a84219fd199086102cfb989ec1543245fc2", DockerUtil.getDockerUUID(cgroup));
        Assert.assertNull(DockerUtil.getDockerUUID("0::/user.slice\n1:name=systemd:/init.scope"));
    }
}
