package com.ralreza.license.stubs;

import com.amazonaws.Request;
import com.amazonaws.SignableRequest;
import com.amazonaws.services.s3.request.S3HandlerContextKeys;
import com.ralreza.server.listener.s3.S3Signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * STAND-IN for the client servers that lease licenses from the license server; the real ones
 * cannot be had here. It signs a request to one lease API page with S3Signer and the credentials
 * of the system properties ralreza.s3.accessKey and ralreza.s3.secretKey, and prints the answer.
 * Arguments: the server's address, then one of
 * lease licenseType leaseTime serverUniqueId serverName | license serverUniqueId | return serverUniqueId
 */
public final class LeaseClient {

    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    private LeaseClient() {
    }

    public static void main(final String[] args) throws IOException, InterruptedException {
        final Map<String, String> parameters = new LinkedHashMap<>();
        final String page;
        if (args.length == 6 && "lease".equals(args[1])) {
            page = "lease";
            parameters.put("licenseType", args[2]);
            parameters.put("leaseTime", args[3]);
            parameters.put("serverUniqueId", args[4]);
            parameters.put("serverName", args[5]);
        } else if (args.length == 3 && ("license".equals(args[1]) || "return".equals(args[1]))) {
            page = "license".equals(args[1]) ? "licensedocument" : "return";
            parameters.put("serverUniqueId", args[2]);
        } else {
            System.out.println("Usage: LeaseClient <server address> lease <licenseType> <leaseTime> <serverUniqueId> <serverName>"
                    + " | license <serverUniqueId> | return <serverUniqueId>");
            return;
        }
        final HttpResponse<String> response = send(args[0], page, parameters);
        System.out.println("Status: " + response.statusCode());
        for (final String header : new String[]{"authorization", "x-amz-date", "x-amz-content-sha256", "x-nonce"}) {
            response.headers().firstValue(header).ifPresent(value -> System.out.println(header + ": " + value));
        }
        System.out.println(response.body());
    }

    public static HttpResponse<String> send(final String serverAddress, final String page, final Map<String, String> parameters)
            throws IOException, InterruptedException {
        return HTTP_CLIENT.send(sign(serverAddress, page, parameters), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A signed GET request to the API page, with a new nonce.
     */
    public static HttpRequest sign(final String serverAddress, final String page, final Map<String, String> parameters) {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("x-nonce", UUID.randomUUID().toString());
        final Map<String, List<String>> signedParameters = new LinkedHashMap<>();
        final StringJoiner query = new StringJoiner("&");
        parameters.forEach((name, value) -> {
            signedParameters.put(name, Collections.singletonList(value));
            query.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        });
        final String url = serverAddress + "/api/" + page;
        final SignableRequest<?> request = S3Signer.getAmazonRequest(url, "GET", headers, signedParameters,
                new ByteArrayInputStream(new byte[0]), "license");
        ((Request<?>) request).addHandlerContext(S3HandlerContextKeys.IS_PAYLOAD_SIGNING_ENABLED, true);
        S3Signer.getAwss3V4Signer().sign(request, S3Signer.getAwsCredentials());

        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url + "?" + query)).GET();
        // The client sets Host itself, from the same address.
        request.getHeaders().forEach((name, value) -> {
            if (!"Host".equalsIgnoreCase(name)) {
                builder.header(name, value);
            }
        });
        return builder.build();
    }
}
