package com.ralreza.server.listener.s3;

import com.amazonaws.DefaultRequest;
import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Signs and re-creates requests in the S3 V4 style, so that a license server and its client servers
 * can check each other's messages. Both sides share the credentials set at deploy time in the
 * system properties {@value #ACCESS_KEY_PROPERTY} and {@value #SECRET_KEY_PROPERTY}.
 */
public final class S3Signer {
    public static final String ACCESS_KEY_PROPERTY = "ralreza.s3.accessKey";
    public static final String SECRET_KEY_PROPERTY = "ralreza.s3.secretKey";
    private static final String SERVICE_NAME = "license";
    private static final String REGION_NAME = "us-east-1";
    private static final Pattern SIGNED_HEADERS = Pattern.compile("SignedHeaders=([^,\\s]*)");

    private S3Signer() {
    }

    /**
     * A new signer each time, since a caller may pin its date with setOverrideDate.
     */
    public static AWSS3V4Signer getAwss3V4Signer() {
        final AWSS3V4Signer signer = new AWSS3V4Signer();
        signer.setServiceName(SERVICE_NAME);
        signer.setRegionName(REGION_NAME);
        return signer;
    }

    /**
     * Throws IllegalStateException when the credentials are not set, so that nothing is signed or
     * accepted without them.
     */
    public static AWSCredentials getAwsCredentials() {
        final String accessKey = System.getProperty(ACCESS_KEY_PROPERTY);
        final String secretKey = System.getProperty(SECRET_KEY_PROPERTY);
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new IllegalStateException("Set " + ACCESS_KEY_PROPERTY + " and " + SECRET_KEY_PROPERTY);
        }
        return new BasicAWSCredentials(accessKey, secretKey);
    }

    /**
     * A request to the given URL, with its query taken from parameters rather than from the URL.
     */
    public static SignableRequest<?> getAmazonRequest(final String url, final String method,
                                                      final Map<String, String> headers,
                                                      final Map<String, List<String>> parameters,
                                                      final InputStream content, final String serviceName) {
        final URI uri = URI.create(url);
        final DefaultRequest<?> request = new DefaultRequest<>(serviceName);
        request.setEndpoint(URI.create(uri.getScheme() + "://" + uri.getRawAuthority()));
        request.setResourcePath(uri.getRawPath());
        request.setHttpMethod(HttpMethodName.valueOf(method));
        request.setHeaders(headers);
        request.setParameters(parameters);
        request.setContent(content);
        return request;
    }

    /**
     * The request as its sender signed it: the same URL, method, parameters and body, and the
     * headers that its Authorization header names as signed.
     */
    public static SignableRequest<?> getAmazonRequest(final HttpServletRequest request) {
        final Map<String, String> headers = new HashMap<>();
        for (final String name : getSignedHeaders(request)) {
            final String value = request.getHeader(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        final Map<String, List<String>> parameters = new LinkedHashMap<>();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, Arrays.asList(values)));
        final byte[] content;
        try {
            content = IOUtils.toByteArray(request.getInputStream());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return getAmazonRequest(request.getRequestURL().toString(), request.getMethod(), headers, parameters,
                new ByteArrayInputStream(content), SERVICE_NAME);
    }

    /**
     * The lower case header names listed as SignedHeaders in the Authorization header; empty when
     * there is none.
     */
    public static Set<String> getSignedHeaders(final HttpServletRequest request) {
        final String authorization = request.getHeader("Authorization");
        final Matcher matcher = SIGNED_HEADERS.matcher(authorization == null ? "" : authorization);
        if (!matcher.find() || matcher.group(1).isEmpty()) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(Arrays.asList(matcher.group(1).toLowerCase().split(";")));
    }
}
