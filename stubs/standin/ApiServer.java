// Stands in for Boom's own server (UserAccount.MAIN_HOST) on 127.0.0.1: GET /meta (the caption
// templates of share-templates.json), GET /time/list (the years to travel to) and POST /upload (a
// multipart form, stored in the upload folder).
package standin;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    /** Read relative to the working directory, the project root. */
    static final File TEMPLATES = new File("stubs/standin/share-templates.json");
    static final int FIRST_YEAR = 1900;
    static final int LAST_YEAR = 2100;

    private final HttpServer server;
    private final File uploadDir;

    private ApiServer(HttpServer server, File uploadDir) {
        this.server = server;
        this.uploadDir = uploadDir;
    }

    /** Serves on 127.0.0.1:port (0 picks a free port); uploads are stored in uploadDir. */
    public static ApiServer start(int port, File uploadDir) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            final ApiServer api = new ApiServer(server, uploadDir);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    api.handle(exchange);
                }
            });
            server.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File uploadDir = Files.createTempDirectory("boom-uploads").toFile();
        System.out.println(start(port, uploadDir).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        try {
            if (request.equals("GET /meta")) {
                answer(exchange, 200, Map.of("data", JSON.parseObject(
                        new String(Files.readAllBytes(TEMPLATES.toPath()), StandardCharsets.UTF_8))));
            } else if (request.equals("GET /time/list")) {
                answer(exchange, 200, Map.of("data", timeList(query.contains("language=cn"))));
            } else if (request.equals("POST /upload")) {
                answer(exchange, 200, Map.of("data", upload(exchange)));
            } else {
                answer(exchange, 404, Map.of("error", "not found: " + request));
            }
        } catch (Exception e) {
            answer(exchange, 500, Map.of("error", String.valueOf(e)));
        }
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One entry a year, its "time" the year's first midnight in the default time zone. */
    static Map<String, Object> timeList(boolean chinese) {
        Calendar now = Calendar.getInstance();
        Calendar yearStart = Calendar.getInstance();
        List<Object> list = new ArrayList<>();
        for (int year = FIRST_YEAR; year <= LAST_YEAR; year++) {
            yearStart.clear();
            yearStart.set(year, Calendar.JANUARY, 1);
            list.add(Map.of("str", chinese ? year + "年" : String.valueOf(year),
                    "time", yearStart.getTimeInMillis(),
                    "default", year == now.get(Calendar.YEAR) ? 1 : 0));
        }
        return Map.of("list", list, "default", Map.of("month", now.get(Calendar.MONTH),
                "dayOfMonth", now.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Parses the multipart/form-data body: each file part is stored in uploadDir under its file
     * name, the text fields as fields.json. Answers the fields and each file's name and size.
     */
    private Map<String, Object> upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundaryMatcher.find()) {
            throw new IOException("multipart/form-data with a boundary expected");
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        // With a CRLF put in front, every delimiter is CRLF "--" boundary. A part's headers follow
        // its delimiter's line up to a blank line, its content runs up to the next delimiter, and
        // "--" after a delimiter closes the form.
        byte[] body = new byte[raw.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(raw, 0, body, 2, raw.length);
        byte[] delimiter = ("\r\n--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        uploadDir.mkdirs();
        Map<String, String> fields = new TreeMap<>();
        List<Object> files = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 2 > body.length || (body[partStart] == '-' && body[partStart + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int partEnd = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (partEnd < 0) {
                throw new IOException("unfinished multipart body");
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, partEnd);
            if (fileName != null && !fileName.isEmpty()) {
                File file = new File(uploadDir, new File(fileName).getName());
                Files.write(file.toPath(), content);
                files.add(Map.of("name", String.valueOf(name), "filename", file.getName(), "size", content.length));
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = partEnd;
        }
        Files.write(new File(uploadDir, "fields.json").toPath(),
                JSON.toJSONString(fields).getBytes(StandardCharsets.UTF_8));
        return Map.of("fields", fields, "files", files);
    }

    private static String headerParam(String headers, String param) {
        Matcher matcher = Pattern.compile("\\b" + param + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
