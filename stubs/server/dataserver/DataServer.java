/*
 * Stand-in for the app's data server, which cannot be had here: a small working server on a free
 * loopback port, written from the app's own calls (DataClient and its callers). It keeps users,
 * views and rows from seed.json beside it, in memory, and does the real work: sign-in, menu,
 * dashboard, views, forms, grids, reads, inserts, updates, deletes, actions, reports (HTML and
 * PDF), the attendance log, password reset mail and image upload.
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DataServer {
    /** View keys that describe storage, not what the app is told. */
    static final String[] PRIVATE_KEYS = {"table", "link", "form", "grid", "actions", "stock"};

    final HttpServer http;
    final JSONObject seed;
    final JSONObject views;
    final JSONObject tables;
    final Map<String, String> tokens = new HashMap<>();
    final JSONArray attendanceLog = new JSONArray();
    final File pictures;
    /** What DataClient.url and DataClient.imageUrl are set to. */
    public final String url;
    public final String imageUrl;
    /** Mail the server would send, newest last. */
    public final List<String> outbox = new ArrayList<>();

    public static DataServer start() throws IOException {
        return new DataServer(new File("stubs/server/seed.json"));
    }

    public DataServer(File seedFile) throws IOException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
            views = seed.getJSONObject("views");
            tables = seed.getJSONObject("tables");
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedFile, e);
        }
        pictures = Files.createTempDirectory("pictures").toFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/dataserver", this::data);
        http.createContext("/pictures", this::picture);
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        url = base + "/dataserver";
        imageUrl = base + "/pictures";
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows of a seed table, as the server holds them now. */
    public synchronized JSONArray rows(String table) {
        return tables.optJSONArray(table);
    }

    /** The attendance log entries, as stored. */
    public synchronized JSONArray attendance() {
        return attendanceLog;
    }

    void data(HttpExchange exchange) throws IOException {
        byte[] answer;
        String type = "application/json";
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String action = exchange.getRequestHeaders().getFirst("action");
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                if ("authorization".equals(action)) {
                    answer = signIn(exchange.getRequestHeaders().getFirst("authuser"), exchange.getRequestHeaders().getFirst("authpass")).toString().getBytes(StandardCharsets.UTF_8);
                } else if (action == null && "email_reset".equals(query.get("view"))) {
                    answer = reset(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("authorization")));
                    if (user == null && !"uform".equals(action) && !"udata".equals(action)) {
                        answer = result(1, "Your session has ended. Sign in again.").toString().getBytes(StandardCharsets.UTF_8);
                    } else if ("report".equals(action)) {
                        type = "text/html; charset=UTF-8";
                        answer = reportHtml(query).getBytes(StandardCharsets.UTF_8);
                    } else if ("pdfreport".equals(action)) {
                        type = "application/pdf";
                        answer = reportPdf(query);
                    } else {
                        answer = answer(action, query, body, user).toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (JSONException e) {
            answer = result(1, "Bad request: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, type, answer);
    }

    JSONObject answer(String action, Map<String, String> query, String body, String user) throws JSONException {
        String link = query.get("view");
        JSONObject view = views.optJSONObject(link);
        switch (String.valueOf(action)) {
            case "menu":
                return new JSONObject().put("menu", seed.getJSONArray("menu"));
            case "dashboard":
                return dashboard(user);
            case "attendance":
                return attend(new JSONObject(body), user);
        }
        if (view == null) {
            return result(1, "There is no view " + link);
        }
        switch (String.valueOf(action)) {
            case "view":
                return publicView(link, view);
            case "form":
            case "uform":
                return form(view, query);
            case "grid":
                return grid(link, view);
            case "read":
                return read(view, query);
            case "data":
            case "udata":
                return save(view, query, new JSONObject(body));
            case "grid_update":
                return gridUpdate(view, query, new JSONObject(body));
            case "actions":
                return act(view, query.get("action"), new JSONArray(body));
        }
        return result(1, "Unknown action " + action);
    }

    JSONObject signIn(String encodedUser, String encodedPassword) throws JSONException {
        String name = decode(encodedUser), password = decode(encodedPassword);
        if (name.isEmpty() || password.isEmpty()) {
            return result(1, "Enter your user name and password.");
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(name) && user.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                return new JSONObject().put("ResultCode", 0).put("access_token", token);
            }
        }
        return result(1, "Wrong user name or password.");
    }

    static String decode(String header) {
        return header == null ? "" : new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8);
    }

    JSONObject reset(JSONObject request) throws JSONException {
        String email = request.optString("request_email");
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                outbox.add(email);
                return new JSONObject().put("ResultCode", 0).put("ResultMsg", "A password reset link has been sent to " + email + ".");
            }
        }
        return new JSONObject().put("ResultCode", 1).put("ResultMsg", "No account uses the email " + email + ".");
    }

    JSONObject dashboard(String user) throws JSONException {
        JSONObject dashboard = new JSONObject(seed.getJSONObject("dashboard").toString());
        // The user's log today, oldest first.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONArray accesslog = new JSONArray();
        for (int i = 0; i < attendanceLog.length(); i++) {
            JSONObject entry = attendanceLog.getJSONObject(i);
            if (!entry.getString("user").equals(user) || !entry.getString("day").equals(today)) continue;
            accesslog.put(new JSONObject().put("log_time", entry.getString("log_time")).put("log_in_out", entry.getString("log_in_out")));
        }
        return dashboard.put("accesslog", accesslog);
    }

    JSONObject attend(JSONObject entry, String user) throws JSONException {
        if (!entry.has("log_type") || !entry.has("log_in_out")) {
            return result(1, "log_type and log_in_out are needed.");
        }
        Date now = new Date();
        entry.put("user", user)
                .put("day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now))
                .put("log_time", new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.US).format(now));
        attendanceLog.put(entry);
        return result(0, "Logged " + entry.getString("log_in_out"));
    }

    JSONObject publicView(String link, JSONObject view) throws JSONException {
        JSONObject shown = new JSONObject(view.toString());
        for (String key : PRIVATE_KEYS) shown.remove(key);
        JSONArray subViews = subViews(link);
        if (subViews.length() > 0) shown.put("views", subViews);
        return shown;
    }

    /** The views link:0, link:1, ... that stand under a view, as its menus list them. */
    JSONArray subViews(String link) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; views.has(link + ":" + i); i++) {
            JSONObject sub = views.getJSONObject(link + ":" + i);
            JSONObject entry = new JSONObject().put("typeId", sub.getInt("typeId")).put("name", sub.getString("name"));
            if (sub.has("edit")) entry.put("edit", sub.getBoolean("edit"));
            list.put(entry);
        }
        return list;
    }

    JSONObject form(JSONObject view, Map<String, String> query) throws JSONException {
        JSONObject form = new JSONObject().put("form", view.optJSONArray("form") == null ? new JSONArray() : view.getJSONArray("form"));
        if (query.containsKey("keydata")) {
            JSONArray found = select(view, query);
            if (found.length() > 0) form.put("data", found);
        }
        return form;
    }

    JSONObject grid(String link, JSONObject view) throws JSONException {
        JSONObject grid = new JSONObject().put("grid", view.optJSONArray("grid") == null ? new JSONArray() : view.getJSONArray("grid"));
        grid.put("views", subViews(link));
        JSONArray actions = view.optJSONArray("actions");
        if (actions != null) {
            JSONArray shown = new JSONArray();
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = new JSONObject(actions.getJSONObject(i).toString());
                action.remove("set");
                shown.put(action);
            }
            grid.put("actions", shown);
        }
        return grid;
    }

    /** A read answers no "data" at all when no row matches. */
    JSONObject read(JSONObject view, Map<String, String> query) throws JSONException {
        JSONArray found = select(view, query);
        JSONObject read = new JSONObject();
        if (found.length() > 0) read.put("data", found);
        return read;
    }

    /** The view's rows, filtered by linkdata (on the view's link field), keydata and where. */
    JSONArray select(JSONObject view, Map<String, String> query) throws JSONException {
        JSONArray rows = table(view), found = new JSONArray();
        String whereField = null, whereValue = null;
        if (query.containsKey("where")) {
            String[] where = query.get("where").split("=", 2);
            whereField = where[0].trim();
            whereValue = where.length > 1 ? where[1].trim().replaceAll("^'|'$", "") : "";
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (query.containsKey("linkdata") && !row.optString(view.optString("link", "keyfield")).equals(query.get("linkdata"))) continue;
            if (query.containsKey("keydata") && !row.optString("keyfield").equals(query.get("keydata"))) continue;
            if (whereField != null && !row.optString(whereField).equals(whereValue)) continue;
            found.put(new JSONObject(row.toString()));
        }
        return found;
    }

    JSONArray table(JSONObject view) throws JSONException {
        String name = view.optString("table");
        if (!tables.has(name)) tables.put(name, new JSONArray());
        return tables.getJSONArray(name);
    }

    JSONObject find(JSONObject view, String key) throws JSONException {
        JSONArray rows = table(view);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("keyfield").equals(key)) return rows.getJSONObject(i);
        }
        return null;
    }

    /** data and udata: an insert, or with keydata an update of that row. */
    JSONObject save(JSONObject view, Map<String, String> query, JSONObject values) throws JSONException {
        String notDate = dates(view, values);
        if (notDate != null) return result(1, notDate);
        JSONObject row;
        if (query.containsKey("keydata")) {
            row = find(view, query.get("keydata"));
            if (row == null) return result(1, "There is no record " + query.get("keydata") + ".");
            copy(values, row);
            return saved("Record updated.", row);
        }
        row = insert(view, values, query.get("linkdata"));
        return saved("Record saved.", row);
    }

    JSONObject insert(JSONObject view, JSONObject values, String linkdata) throws JSONException {
        JSONArray rows = table(view);
        int key = 0;
        for (int i = 0; i < rows.length(); i++) {
            key = Math.max(key, Integer.parseInt(rows.getJSONObject(i).getString("keyfield")));
        }
        JSONObject row = new JSONObject();
        copy(values, row);
        if (linkdata != null && view.has("link")) row.put(view.getString("link"), linkdata);
        row.put("keyfield", Integer.toString(key + 1));
        rows.put(row);
        return row;
    }

    /** Every value is kept as a string, as the app's tables read them. */
    static void copy(JSONObject values, JSONObject row) throws JSONException {
        Iterator<String> names = values.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (!name.equals("keyfield")) row.put(name, values.isNull(name) ? "" : number(values.get(name)));
        }
    }

    static String number(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return Long.toString(((Double) value).longValue());
        return value.toString();
    }

    /** Line rows under a header: insert (linkdata), update and delete (keydata). */
    JSONObject gridUpdate(JSONObject view, Map<String, String> query, JSONObject values) throws JSONException {
        String fnct = query.get("fnct");
        String notDate = dates(view, values);
        if (notDate != null) return result(1, notDate);
        if ("insert".equals(fnct)) {
            if (!query.containsKey("linkdata")) return result(1, "An insert needs linkdata.");
            JSONObject row = insert(view, values, query.get("linkdata"));
            stock(view, row, 1);
            return saved("Line added.", row);
        }
        JSONObject row = find(view, query.get("keydata"));
        if (row == null) return result(1, "There is no line " + query.get("keydata") + ".");
        stock(view, row, -1);
        if ("delete".equals(fnct)) {
            JSONArray rows = table(view);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i) == row) rows.remove(i);
            }
            return result(0, "Line deleted.");
        }
        copy(values, row);
        stock(view, row, 1);
        return saved("Line updated.", row);
    }

    /**
     * The form's date fields (type 4) come as dd/MM/yyyy; they are kept as dates and answered as
     * dd-MMM-yyyy. Returns what is wrong, or null.
     */
    static String dates(JSONObject view, JSONObject values) throws JSONException {
        JSONArray form = view.optJSONArray("form");
        SimpleDateFormat sent = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        sent.setLenient(false);
        for (int i = 0; form != null && i < form.length(); i++) {
            String name = form.getJSONObject(i).getString("name");
            if (form.getJSONObject(i).getInt("type") != 4 || values.optString(name).isEmpty()) continue;
            try {
                values.put(name, new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(sent.parse(values.getString(name))));
            } catch (ParseException e) {
                return values.getString(name) + " is not a date.";
            }
        }
        return null;
    }

    /** A sale line takes its quantity from the item's stock and a purchase line adds it. */
    void stock(JSONObject view, JSONObject line, int direction) throws JSONException {
        if (!view.has("stock")) return;
        JSONArray items = tables.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("item_id").equals(line.optString("item_id")) && item.optString("for_stock").equals("t")) {
                double stock = Double.parseDouble(item.getString("current_stock"))
                        + direction * view.getInt("stock") * Double.parseDouble(line.optString("quantity", "0"));
                item.put("current_stock", number(stock));
            }
        }
    }

    JSONObject act(JSONObject view, String aid, JSONArray selected) throws JSONException {
        JSONArray actions = view.optJSONArray("actions");
        JSONObject action = null;
        for (int i = 0; actions != null && i < actions.length(); i++) {
            if (actions.getJSONObject(i).getString("aid").equals(aid)) action = actions.getJSONObject(i);
        }
        if (action == null) return new JSONObject().put("ResultCode", "0").put("ResultDesc", "There is no action " + aid + ".");
        JSONArray results = new JSONArray();
        int done = 0;
        for (int i = 0; i < selected.length(); i++) {
            String key = selected.getJSONObject(i).optString("id");
            JSONObject row = find(view, key);
            if (row == null) {
                results.put(new JSONObject().put("id", key).put("ResultMsg", "There is no record " + key + "."));
                continue;
            }
            copy(action.getJSONObject("set"), row);
            done++;
            results.put(new JSONObject().put("id", key).put("ResultMsg", action.getString("action") + " done for record " + key + "."));
        }
        String message = action.getString("action") + " done for " + done + " of " + selected.length() + " records.";
        return new JSONObject().put("ResultCode", done > 0 ? "1" : "0").put("ResultMsg", message).put("Results", results);
    }

    String reportHtml(Map<String, String> query) throws JSONException {
        JSONObject view = views.optJSONObject(query.get("view"));
        if (view == null) return "<html><body><p>There is no report " + escape(query.get("view")) + ".</p></body></html>";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><h2>")
                .append(escape(view.getString("name"))).append("</h2><table border=\"1\"><tr>");
        JSONArray columns = view.getJSONArray("grid");
        for (int i = 0; i < columns.length(); i++) {
            html.append("<th>").append(escape(columns.getJSONObject(i).getString("title"))).append("</th>");
        }
        html.append("</tr>");
        for (List<String> line : reportRows(view, query)) {
            html.append("<tr>");
            for (String cell : line) html.append("<td>").append(escape(cell)).append("</td>");
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    List<List<String>> reportRows(JSONObject view, Map<String, String> query) throws JSONException {
        JSONArray rows = select(view, query), columns = view.getJSONArray("grid");
        List<List<String>> lines = new ArrayList<>();
        for (int r = 0; r < rows.length(); r++) {
            List<String> line = new ArrayList<>();
            for (int i = 0; i < columns.length(); i++) {
                line.add(rows.getJSONObject(r).optString(columns.getJSONObject(i).getString("name")));
            }
            lines.add(line);
        }
        return lines;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The same report as a one-page PDF of text lines. */
    byte[] reportPdf(Map<String, String> query) throws JSONException {
        JSONObject view = views.optJSONObject(query.get("view"));
        List<String> text = new ArrayList<>();
        if (view == null) {
            text.add("There is no report " + query.get("view"));
        } else {
            text.add(view.getString("name"));
            List<String> titles = new ArrayList<>();
            JSONArray columns = view.getJSONArray("grid");
            for (int i = 0; i < columns.length(); i++) titles.add(columns.getJSONObject(i).getString("title"));
            text.add(String.join(" | ", titles));
            for (List<String> line : reportRows(view, query)) text.add(String.join(" | ", line));
        }
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n");
        for (String line : text) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Image upload: the multipart part "file" is stored and its new name returned. */
    void picture(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("content-type"));
        byte[] file = type.contains("boundary=") ? part(body, type.substring(type.indexOf("boundary=") + 9), "file") : null;
        String answer;
        if (file == null) {
            answer = "{\"ResultCode\":1,\"ResultDesc\":\"No file part.\"}";
        } else {
            String name;
            synchronized (this) {
                name = "picture" + (pictures.list().length + 1) + ".jpg";
                Files.write(new File(pictures, name).toPath(), file);
            }
            answer = "{\"ResultCode\":0,\"picture_name\":\"" + name + "\"}";
        }
        send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The stored picture of that name, or null. */
    public byte[] storedPicture(String name) throws IOException {
        File file = new File(pictures, name);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The bytes of the multipart part with that name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = "--" + boundary;
        for (String section : text.split(java.util.regex.Pattern.quote(marker))) {
            int headerEnd = section.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !section.substring(0, headerEnd).contains("name=\"" + name + "\"")) continue;
            String content = section.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    static JSONObject result(int code, String description) {
        try {
            return new JSONObject().put("ResultCode", code).put("ResultDesc", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A save's answer: the message, and the row's keyfield under "data", which the app reads back. */
    static JSONObject saved(String message, JSONObject row) throws JSONException {
        return result(0, message).put("data", new JSONObject().put("keyfield", row.getString("keyfield")));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] answer) throws IOException {
        exchange.getResponseHeaders().set("content-type", type);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
