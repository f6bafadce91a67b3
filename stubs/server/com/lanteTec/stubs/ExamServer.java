/*
 * Stand-in for the exam server, which can't be had here. It serves, on 127.0.0.1 and from
 * stubs/data: the test JSON (exam_prep.php/test_json), a test's comments page by page
 * (mobapp_search.php, action comment_list) and the zip of a test's images, built on request.
 */
package com.lanteTec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExamServer {
    static final int COMMENTS_PER_PAGE = 5;
    private static final File DATA = new File("stubs/data");
    private final JSONArray tests;
    private final HttpServer server;
    private final AtomicInteger takenIds = new AtomicInteger(5000);

    /**
     * Starts on the given port of 127.0.0.1; 0 takes a free one.
     */
    public ExamServer(int port) throws IOException, JSONException {
        tests = new JSONArray(new String(Files.readAllBytes(new File(DATA, "tests.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/exam_prep_app_upgraded/exam_prep.php/test_json", exchange -> answer(exchange, this::testJson));
        server.createContext("/app/utils/mobapp_search.php", exchange -> answer(exchange, this::comments));
        server.createContext("/zips/", this::zip);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public JSONArray tests() {
        return tests;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject find(String testId) throws JSONException {
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).getString("test_id").equals(testId)) {
                return tests.getJSONObject(i);
            }
        }
        return null;
    }

    private String testJson(Map<String, String> params) throws JSONException {
        JSONObject test = find(params.get("test_id"));
        if (test == null) {
            return new JSONObject().put("success", 0).put("message", "Test not found").toString();
        }
        JSONObject answer = new JSONObject(test.getJSONObject("test").toString());
        answer.put("success", 1).put("test_id", params.get("test_id"));
        answer.put("test_taken_id", String.valueOf(takenIds.incrementAndGet()));
        answer.put("test_images_link", test.getJSONArray("images").length() > 0 ? url() + "/zips/" + params.get("test_id") + "_images.zip" : "");
        return answer.toString();
    }

    private String comments(Map<String, String> params) throws JSONException {
        JSONObject test = find(params.get("testId"));
        JSONArray all = test == null ? new JSONArray() : test.getJSONArray("comments");
        if (!"comment_list".equals(params.get("action")) || all.length() == 0) {
            return new JSONObject().put("message", "<p>There are no comments yet</p>").toString();
        }
        int totalPages = (all.length() + COMMENTS_PER_PAGE - 1) / COMMENTS_PER_PAGE;
        int page = Math.max(1, Math.min(totalPages, Integer.parseInt(params.getOrDefault("pg", "1"))));
        JSONArray comments = new JSONArray();
        for (int i = (page - 1) * COMMENTS_PER_PAGE; i < Math.min(all.length(), page * COMMENTS_PER_PAGE); i++) {
            comments.put(all.getJSONObject(i));
        }
        return new JSONObject().put("current_page", page).put("total_pages", totalPages).put("comments", comments).toString();
    }

    /**
     * GET /zips/TESTID_images.zip: the test's image files, zipped.
     */
    private void zip(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/zips/".length());
        try {
            JSONObject test = name.endsWith("_images.zip") ? find(name.substring(0, name.length() - "_images.zip".length())) : null;
            if (test == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                JSONArray images = test.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    zip.putNextEntry(new ZipEntry(images.getString(i)));
                    zip.write(Files.readAllBytes(new File(DATA, "images/" + test.getString("test_id") + "/" + images.getString(i)).toPath()));
                    zip.closeEntry();
                }
            }
            send(exchange, 200, bytes.toByteArray());
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private interface Handler {
        String handle(Map<String, String> params) throws JSONException;
    }

    /**
     * Answers a form-encoded POST with the handler's JSON.
     */
    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        try {
            send(exchange, 200, handler.handle(params).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
