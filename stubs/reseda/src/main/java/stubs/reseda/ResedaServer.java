// Stand-in for the RESEDA web service (users and structures read as Mongo JSON over HTTP), written
// from the callers in this project. Requests are handed on to an in-memory mongo-java-server.
package stubs.reseda;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP service serving /v1/&lt;collection&gt;/v&lt;k&gt;/find.json and /v1/&lt;collection&gt;/v&lt;k&gt;/&lt;id&gt;.json
 * (GET), POST on /v1/&lt;collection&gt;/v&lt;k&gt;/ (with no body when asked with Prefer: return=minimal), PUT and DELETE on /v1/&lt;collection&gt;/v&lt;k&gt;/&lt;id&gt;[.json].
 * Each &lt;collection&gt; is a collection of an in-memory Mongo database; documents carry a string _id.
 */
public final class ResedaServer {

    private static final Pattern PATH = Pattern.compile("^/v1/([^/]+)/(v[0-9]+)/?(.*)$");
    private static final JsonWriterSettings JSON =
            JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private static MongoServer mongoServer;
    private static MongoClient mongoClient;
    private static MongoDatabase database;
    private static HttpServer httpServer;

    private ResedaServer() {
    }

    /**
     * Usage: ResedaServer &lt;port&gt; [seed.json]
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java stubs.reseda.ResedaServer <port> [seed.json]");
            System.exit(2);
        }
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        Runtime.getRuntime().addShutdownHook(new Thread(ResedaServer::stop));
        System.out.println("RESEDA stand-in listening on http://127.0.0.1:" + port);
    }

    /**
     * Starts the service on 127.0.0.1.
     *
     * @param port the HTTP port, 0 for a free one
     * @param seedFile a JSON object whose keys are collection names and whose values are arrays of
     *        documents, or null for empty collections
     * @return the HTTP port listened on
     */
    public static synchronized int start(int port, String seedFile) throws IOException {
        if (httpServer != null) {
            throw new IllegalStateException("already started");
        }
        mongoServer = new MongoServer(new MemoryBackend());
        InetSocketAddress mongoAddress = mongoServer.bind();
        mongoClient = MongoClients.create("mongodb://127.0.0.1:" + mongoAddress.getPort());
        database = mongoClient.getDatabase("reseda");
        if (seedFile != null) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
            for (String collection : seed.keySet()) {
                JSONArray documents = seed.getJSONArray(collection);
                List<Document> toInsert = new ArrayList<>();
                for (int i = 0; i < documents.length(); i++) {
                    toInsert.add(Document.parse(documents.getJSONObject(i).toString()));
                }
                if (!toInsert.isEmpty()) {
                    database.getCollection(collection).insertMany(toInsert);
                }
            }
        }
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", ResedaServer::handle);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    /**
     * Stops the HTTP service and drops the in-memory database.
     */
    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (mongoClient != null) {
            mongoClient.close();
            mongoClient = null;
        }
        if (mongoServer != null) {
            mongoServer.shutdownNow();
            mongoServer = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher matcher = PATH.matcher(exchange.getRequestURI().getRawPath());
            if (!matcher.matches()) {
                send(exchange, 404, "{\"error\":\"no such path\"}");
                return;
            }
            MongoCollection<Document> collection = database.getCollection(matcher.group(1));
            String collectionPath = "/v1/" + matcher.group(1) + "/" + matcher.group(2) + "/";
            String rest = URLDecoder.decode(matcher.group(3), "UTF-8");
            String id = rest.endsWith(".json") ? rest.substring(0, rest.length() - ".json".length()) : rest;
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) && "find.json".equals(rest)) {
                find(exchange, collection);
            } else if ("GET".equals(method) && !id.isEmpty()) {
                Document document = collection.find(Filters.eq("_id", id)).first();
                sendDocument(exchange, document == null ? 404 : 200, document);
            } else if ("POST".equals(method) && id.isEmpty()) {
                Document document = Document.parse(readBody(exchange));
                if (document.get("_id") == null) {
                    document.put("_id", new ObjectId().toHexString());
                }
                collection.insertOne(document);
                exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + collectionPath + document.get("_id") + ".json");
                if ("return=minimal".equals(exchange.getRequestHeaders().getFirst("Prefer"))) {
                    // The client asked for no body: the created resource is named by Location alone.
                    exchange.sendResponseHeaders(201, -1);
                } else {
                    sendDocument(exchange, 201, document);
                }
            } else if ("PUT".equals(method)) {
                Document changes = Document.parse(readBody(exchange));
                Object key = id.isEmpty() ? changes.get("_id") : id;
                changes.remove("_id");
                Document document = changes.isEmpty() ? collection.find(Filters.eq("_id", key)).first()
                        : collection.findOneAndUpdate(Filters.eq("_id", key), new Document("$set", changes),
                                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
                sendDocument(exchange, document == null ? 404 : 200, document);
            } else if ("DELETE".equals(method) && !id.isEmpty()) {
                long deleted = collection.deleteOne(Filters.eq("_id", id)).getDeletedCount();
                if (deleted == 0) {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
            }
        } catch (JsonParseException | org.json.JSONException | NumberFormatException | com.mongodb.MongoException e) {
            send(exchange, 400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        } catch (RuntimeException e) {
            send(exchange, 500, new JSONObject().put("error", String.valueOf(e)).toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers a JSON array of the documents matching query, projected on keys, sorted by sort,
     * skipping skip and returning at most limit of them (0 or none: no limit).
     */
    private static void find(HttpExchange exchange, MongoCollection<Document> collection) throws IOException {
        Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        FindIterable<Document> found = collection.find(parameters.containsKey("query")
                ? Document.parse(parameters.get("query")) : new Document());
        if (parameters.containsKey("keys")) {
            found.projection(Document.parse(parameters.get("keys")));
        }
        if (parameters.containsKey("sort")) {
            found.sort(Document.parse(parameters.get("sort")));
        }
        if (parameters.containsKey("limit")) {
            found.limit(Integer.parseInt(parameters.get("limit")));
        }
        if (parameters.containsKey("skip")) {
            found.skip(Integer.parseInt(parameters.get("skip")));
        }
        StringBuilder array = new StringBuilder("[");
        for (Document document : found) {
            array.append(array.length() > 1 ? "," : "").append(document.toJson(JSON));
        }
        send(exchange, 200, array.append("]").toString());
    }

    private static Map<String, String> parameters(String rawQuery) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void sendDocument(HttpExchange exchange, int status, Document document) throws IOException {
        send(exchange, status, document == null ? "{\"error\":\"not found\"}" : document.toJson(JSON));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
