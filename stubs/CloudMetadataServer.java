/*
 * Stand-in for the cloud instance metadata services (AWS, Google Cloud, Azure), so that cloud
 * detection and the AWS instance id run on a machine on no cloud. It plays one service, serving ID
 * as the instance id, on 127.0.0.1:PORT, where the proxy settings in README send the library's
 * requests:
 *
 *     java stubs/CloudMetadataServer.java PORT google|azure|aws|aws-token ID
 *
 * aws-token answers the instance id only with a token it issued (token-based requests only).
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CloudMetadataServer {

    private static final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String cloud = args[1];
        String id = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, cloud, id));
        server.start();
        System.out.println("CloudMetadataServer playing " + cloud + " on 127.0.0.1:" + port);
    }

    // Requests arrive in proxy form, with the whole URL, so only the path is matched.
    private static void answer(HttpExchange exchange, String cloud, String id) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        URI uri = exchange.getRequestURI();
        String request = exchange.getRequestMethod() + " " + uri.getPath();
        boolean aws = cloud.equals("aws") || cloud.equals("aws-token");
        int status = 404;
        String body = "Not found";

        if (cloud.equals("google") && request.equals("GET /computeMetadata/v1/instance/id")) {
            boolean flavored = "Google".equals(headers.getFirst("Metadata-Flavor"));
            status = flavored ? 200 : 403;
            body = flavored ? id : "Missing Metadata-Flavor:Google header";
        } else if (cloud.equals("azure") && request.equals("GET /metadata/instance/compute/vmId")) {
            boolean valid = "True".equalsIgnoreCase(headers.getFirst("Metadata"))
                    && uri.getQuery() != null && uri.getQuery().contains("api-version=");
            status = valid ? 200 : 400;
            body = valid ? id : "Bad request";
        } else if (aws && request.equals("PUT /latest/api/token")
                && headers.containsKey("X-aws-ec2-metadata-token-ttl-seconds")) {
            status = 200;
            body = UUID.randomUUID().toString();
            issuedTokens.add(body);
        } else if (aws && request.equals("GET /latest/meta-data/instance-id")) {
            boolean allowed = cloud.equals("aws") || issuedTokens.contains(headers.getFirst("X-aws-ec2-metadata-token"));
            status = allowed ? 200 : 401;
            body = allowed ? id : "Unauthorized";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
