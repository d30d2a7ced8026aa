// Stand-in for the app's web service (the "interface gateway"): answers the app's operations from a file store.
package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Paths: /ig (OperationType operations), /datenschutz (consent), /token (ArcGIS token), /foto (photo operations);
 * a GET on any path answers 200. The store lives in workDir (customers.json, kataster/NAME/, fotos/, vector/, requests/).
 */
public class GatewayServer {

    private static final Gson WIRE = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson FILE = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final TypeToken<List<Map<String, String>>> ROWS = new TypeToken<>() {};
    private static final Pattern PASSWORD_UPDATE =
            Pattern.compile("UPDATE control_UserCloud SET Password = '((?:[^']|'')*)' WHERE UserId = '((?:[^']|'')*)'");

    private final HttpServer server;
    private final Path store;

    static class User { String UserId; String Password; String Type; }

    static class Customer { String Kundennummer; String CloudId; long QuotaMB; List<String> Kataster; List<User> Users; }

    static class Kv { int Id; int Status; String Name; String UserId; String Date_Export; String Date_Edit; }

    record Reply(int status, String type, byte[] body) {}

    /** A refusal, sent in-band as "Failed: text". */
    static class Refusal extends Exception {
        Refusal(String message) { super(message); }
    }

    private GatewayServer(int port, Path store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves from workDir; copies the seed store (property gateway.seed, default stubs/gateway/store) into it first if it has none. */
    public static GatewayServer start(int port, File workDir) throws IOException {
        Path store = workDir.toPath();
        if (!Files.exists(store.resolve("customers.json"))) {
            Path seed = Paths.get(System.getProperty("gateway.seed", "stubs/gateway/store"));
            try (Stream<Path> paths = Files.walk(seed)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path target = store.resolve(seed.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return new GatewayServer(port, store);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GatewayServer gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "target/gateway-store"));
        System.out.println("Gateway: http://127.0.0.1:" + gateway.getPort() + "/ig");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = "POST".equals(ex.getRequestMethod()) ? route(ex.getRequestURI().getPath(), new Form(ex)) : text("OK");
        } catch (Exception e) {
            reply = text("Failed: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private synchronized Reply route(String path, Form f) throws Exception {
        if (path.endsWith("/token")) return new Reply(200, "application/json", utf8(token(f)));
        if (path.endsWith("/datenschutz")) return text(datenschutz(f));
        String op = f.get("OperationType");
        try {
            return path.endsWith("/foto") ? foto(op, f) : ig(op, f);
        } catch (Refusal r) {
            String message = "Failed: " + r.getMessage();
            if (op.equals("GetImage")) return new Reply(404, TEXT, utf8(message));
            return op.equals("D1") || op.equals("MD1") || op.equals("AD1") ? zip("data.json", utf8(message)) : text(message);
        }
    }

    private Reply ig(String op, Form f) throws Exception {
        switch (op) {
            case "AL1":
            case "CHDU":
                // Licence checks always refuse.
                throw new Refusal(customerByNumber(customers(), f.get("Parameter1")) == null
                        ? "Die angegebene Kundennummer existiert nicht" : "Der angegebene Nutzer ist nicht lizenziert");
            case "SyncDocu":
                throw new Refusal("Die Fotosynchronisation ist nicht lizenziert");
            case "D1": {
                Customer c = customerByCloud(customers(), f.get("Parameter2"));
                String kataster = kataster(c, f.get("Parameter7"));
                if (!user(c, f.get("Parameter4")).Password.equalsIgnoreCase(f.get("Parameter5"))) {
                    throw new Refusal("Benutzername oder Kennwort ist falsch");
                }
                return tables("1", kvs(kataster));
            }
            case "MD1": {
                String kataster = kataster(customerByCloud(customers(), f.get("Parameter2")), f.get("Parameter7"));
                return tables("1", read(dir(kataster).resolve("maps.json"), TypeToken.get(JsonElement.class), null));
            }
            case "AD1": {
                Customer c = customerByCloud(customers(), f.get("Parameter2"));
                String kataster = kataster(c, f.get("Parameter7"));
                Kv kv = kv(kvs(kataster), f.get("Parameter9"));
                if (kv.Status == 2) throw new Refusal("Der Kontrollvorgang " + kv.Name + " ist abgeschlossen");
                Map<String, List<Map<String, String>>> outputs = outputs(kataster, kv);
                List<String> data = statements(dir(kataster).resolve("data.sql"));
                data.addAll(applied(kataster));
                return tables("3", rows(statements(dir(kataster).resolve("create.sql"))), "2", c.Users,
                        "4", rows(data), "5", outputs.get("5"), "6", outputs.get("6"));
            }
            case "AD2": {
                Customer c = customerOf(customers(), f);
                user(c, f.get("Parameter4"));
                String kataster = kataster(c, f.get("Parameter7"));
                List<Kv> kvs = kvs(kataster);
                Kv kv = kv(kvs, f.get("Parameter9"));
                if (kv.Status != 0 && kv.Status != 3) throw new Refusal("Der Kontrollvorgang " + kv.Name + " ist nicht freigegeben");
                kv.Status = 1;
                kv.UserId = f.get("Parameter4");
                kv.Date_Edit = now();
                write(dir(kataster).resolve("kv.json"), kvs);
                return text("Ok");
            }
            case "AU1":
                return upload(f);
            case "VD1": {
                String name = f.get("Parameter13");
                Path file = safe(store.resolve("vector"), name + ".geodatabase");
                if (file == null || !Files.isRegularFile(file)) throw new Refusal("Die Vektordaten " + name + " gibt es nicht");
                return zip(file.getFileName().toString(), Files.readAllBytes(file));
            }
            case "CRDU": {
                if (f.get("ParameterDemo3").isBlank() || f.get("ParameterDemo4").isBlank() || !f.get("ParameterDemo5").contains("@")) {
                    return text("400#Bitte Vorname, Nachname und E-Mail-Adresse angeben.");
                }
                append("demo.jsonl", f);
                return text("200#Vielen Dank! Ihre Anfrage für eine Demoversion ist eingegangen.");
            }
            default:
                throw new Refusal("Unbekannte Operation " + op);
        }
    }

    /** AU1: keeps the new outputs (by GUID_Output) of the Kontrollvorgang; finishing (2) adds its statements to the base data. */
    private Reply upload(Form f) throws Exception {
        List<Customer> customers = customers();
        Customer c = customerOf(customers, f);
        String bearbeiter = f.get("Parameter4");
        user(c, bearbeiter);
        String kataster = kataster(c, f.get("Parameter7"));
        List<Kv> kvs = kvs(kataster);
        Kv kv = kv(kvs, f.get("Parameter9"));
        if (kv.Status != 1 || !bearbeiter.equals(kv.UserId)) {
            throw new Refusal("Der Kontrollvorgang " + kv.Name + " ist nicht an " + bearbeiter + " ausgegeben");
        }
        String action = f.get("Parameter11");
        if (!action.matches("[123]")) throw new Refusal("Unbekannte Aktion " + action);
        if (f.file == null) throw new Refusal("Keine Daten empfangen");

        Map<String, List<Map<String, String>>> received = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(f.file))) {
            if (zip.getNextEntry() == null) throw new Refusal("Die Datei ist kein ZIP-Archiv");
            for (JsonElement table : JsonParser.parseString(new String(zip.readAllBytes(), UTF_8)).getAsJsonArray()) {
                JsonObject o = table.getAsJsonObject();
                JsonElement data = o.get("data");
                if (data.isJsonPrimitive()) data = JsonParser.parseString(data.getAsString());
                received.put(o.get("table_id").getAsString(), WIRE.fromJson(data, ROWS));
            }
        }
        Map<String, List<Map<String, String>>> outputs = outputs(kataster, kv);
        Set<String> known = new HashSet<>();
        outputs.get("5").forEach(row -> known.add(row.get("GUID_Output")));
        Set<String> added = new HashSet<>();
        for (Map<String, String> row : received.getOrDefault("5", List.of())) {
            if (known.add(row.get("GUID_Output"))) {
                row.put("Upload", "1");
                outputs.get("5").add(row);
                added.add(row.get("GUID_Output"));
            }
        }
        boolean passwordChanged = false;
        for (Map<String, String> row : received.getOrDefault("6", List.of())) {
            if (!added.contains(row.get("GUID_Output"))) continue;
            outputs.get("6").add(row);
            Matcher m = PASSWORD_UPDATE.matcher(row.get("Statement"));
            if (m.matches()) {
                user(c, m.group(2).replace("''", "'")).Password = m.group(1).replace("''", "'");
                passwordChanged = true;
            }
        }
        kv.Status = Integer.parseInt(action);
        kv.Date_Edit = now();
        if (kv.Status == 2) {
            List<String> applied = applied(kataster);
            outputs.get("6").forEach(row -> applied.add(row.get("Statement")));
            write(dir(kataster).resolve("applied.json"), applied);
        }
        write(dir(kataster).resolve("outputs").resolve(kv.Id + ".json"), outputs);
        write(dir(kataster).resolve("kv.json"), kvs);
        if (passwordChanged) write(store.resolve("customers.json"), customers);
        return text("Ok");
    }

    private Reply foto(String op, Form f) throws Exception {
        Customer c = customerByCloud(customers(), f.get("Parameter1"));
        Path cloud = store.resolve("fotos").resolve(c.CloudId);
        if (op.equals("GetDiskSpace")) return text(megabytes(cloud) + "-#-" + c.QuotaMB);
        Path dir = cloud.resolve(kataster(c, f.get("Parameter3")));
        switch (op) {
            case "DownloadSize1": {
                List<String> held = new ArrayList<>();
                long bytes = 0;
                for (String name : f.get("Parameter4").split("-#-")) {
                    Path p = safe(dir, name);
                    if (p != null && Files.isRegularFile(p)) {
                        held.add(name);
                        bytes += Files.size(p);
                    }
                }
                return text(WIRE.toJson(List.of(Map.of("size", bytes / 1048576.0, "download", held))));
            }
            case "GetImage": {
                Path p = safe(dir, f.get("Parameter5"));
                if (p == null || !Files.isRegularFile(p)) throw new Refusal("Das Bild " + f.get("Parameter5") + " gibt es nicht");
                return new Reply(200, "application/octet-stream", Files.readAllBytes(p));
            }
            case "SetImage": {
                Path p = f.fileName == null ? null : safe(dir, f.fileName);
                if (p == null || f.file == null) throw new Refusal("Keine Bilddatei empfangen");
                if (megabytes(cloud) + f.file.length / 1048576.0 > c.QuotaMB) throw new Refusal("Der Speicherplatz der Cloud ist erschöpft");
                Files.createDirectories(dir);
                Files.write(p, f.file);
                return text("Ok");
            }
            case "GetAllFiles": {
                List<String> names = new ArrayList<>();
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> files = Files.list(dir)) {
                        files.filter(Files::isRegularFile).forEach(p -> names.add(p.getFileName().toString()));
                    }
                }
                names.sort(null);
                return text(WIRE.toJson(names));
            }
            default:
                throw new Refusal("Unbekannte Operation " + op);
        }
    }

    private String datenschutz(Form f) throws IOException {
        Customer c = customerByNumber(customers(), f.get("Parameter2"));
        boolean known = c != null && c.Users.stream().anyMatch(u -> u.UserId.equals(f.get("Parameter3")));
        if (!(known || "1".equals(f.get("Parameter5"))) || f.get("Parameter4").isEmpty()) return "0";
        append("datenschutz.jsonl", f);
        return "1";
    }

    private static String token(Form f) {
        if (!"client_credentials".equals(f.get("grant_type")) || f.get("client_id").isEmpty()) {
            return "{\"error\":{\"code\":400,\"message\":\"Invalid request\"}}";
        }
        // Any non-empty client_id gets a fresh random token and client_secret is never read,
        // whereas the ArcGIS token service checks the client secret before issuing one.
        return WIRE.toJson(Map.of("access_token", UUID.randomUUID().toString(), "expires_in", 3600));
    }

    // --- store ---

    private List<Customer> customers() throws IOException {
        return read(store.resolve("customers.json"), new TypeToken<List<Customer>>() {}, List.of());
    }

    private static Customer customerByNumber(List<Customer> customers, String kundennummer) {
        return customers.stream().filter(c -> c.Kundennummer.equals(kundennummer)).findFirst().orElse(null);
    }

    private static Customer customerByCloud(List<Customer> customers, String cloudId) throws Refusal {
        for (Customer c : customers) if (c.CloudId.equals(cloudId)) return c;
        throw new Refusal("Die angegebene Cloud-ID existiert nicht");
    }

    /** The customer of Parameter1 must own the cloud of Parameter2. */
    private static Customer customerOf(List<Customer> customers, Form f) throws Refusal {
        Customer c = customerByCloud(customers, f.get("Parameter2"));
        if (!c.Kundennummer.equals(f.get("Parameter1"))) throw new Refusal("Die angegebene Kundennummer existiert nicht");
        return c;
    }

    private static String kataster(Customer c, String name) throws Refusal {
        if (!c.Kataster.contains(name)) throw new Refusal("Das Kataster " + name + " ist nicht freigegeben");
        return name;
    }

    private static User user(Customer c, String userId) throws Refusal {
        for (User u : c.Users) if (u.UserId.equals(userId)) return u;
        throw new Refusal("Der Benutzer " + userId + " ist nicht bekannt");
    }

    private Path dir(String kataster) {
        return store.resolve("kataster").resolve(kataster);
    }

    private List<Kv> kvs(String kataster) throws IOException {
        return read(dir(kataster).resolve("kv.json"), new TypeToken<List<Kv>>() {}, new ArrayList<>());
    }

    private static Kv kv(List<Kv> kvs, String name) throws Refusal {
        for (Kv kv : kvs) if (kv.Name.equals(name)) return kv;
        throw new Refusal("Der Kontrollvorgang " + name + " existiert nicht");
    }

    /** Outputs uploaded for a Kontrollvorgang: "5" the control rows, "6" their statements in order. */
    private Map<String, List<Map<String, String>>> outputs(String kataster, Kv kv) throws IOException {
        Map<String, List<Map<String, String>>> outputs = read(dir(kataster).resolve("outputs").resolve(kv.Id + ".json"),
                new TypeToken<Map<String, List<Map<String, String>>>>() {}, new HashMap<>());
        outputs.putIfAbsent("5", new ArrayList<>());
        outputs.putIfAbsent("6", new ArrayList<>());
        return outputs;
    }

    private List<String> applied(String kataster) throws IOException {
        return read(dir(kataster).resolve("applied.json"), new TypeToken<List<String>>() {}, new ArrayList<>());
    }

    private static List<String> statements(Path sql) throws IOException {
        List<String> statements = new ArrayList<>();
        for (String line : Files.readAllLines(sql, UTF_8)) {
            if (!line.isBlank() && !line.startsWith("--")) statements.add(line.trim());
        }
        return statements;
    }

    private static List<Map<String, String>> rows(List<String> statements) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < statements.size(); i++) rows.add(Map.of("Id", String.valueOf(i + 1), "Statement", statements.get(i)));
        return rows;
    }

    private static <T> T read(Path file, TypeToken<T> type, T fallback) throws IOException {
        if (!Files.exists(file)) return fallback;
        try (Reader reader = Files.newBufferedReader(file, UTF_8)) {
            return FILE.fromJson(reader, type);
        }
    }

    private static void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, FILE.toJson(value), UTF_8);
    }

    private void append(String log, Form f) throws IOException {
        Map<String, String> record = new TreeMap<>(f.fields);
        record.put("Eingang", now());
        Path file = store.resolve("requests").resolve(log);
        Files.createDirectories(file.getParent());
        Files.writeString(file, WIRE.toJson(record) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** A plain file name inside dir, or null. */
    private static Path safe(Path dir, String name) {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) return null;
        return dir.resolve(name);
    }

    private static double megabytes(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return 0;
        long bytes = 0;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) if (Files.isRegularFile(p)) bytes += Files.size(p);
        }
        return bytes / 1048576.0;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // --- wire ---

    private static byte[] utf8(String s) {
        return s.getBytes(UTF_8);
    }

    private static Reply text(String s) {
        return new Reply(200, TEXT, utf8(s));
    }

    /** ZIP whose first entry is the JSON list of {table_id, data}; arguments are pairs of table id and rows. */
    private static Reply tables(Object... idAndRows) throws IOException {
        List<Map<String, String>> tables = new ArrayList<>();
        for (int i = 0; i < idAndRows.length; i += 2) {
            tables.add(Map.of("table_id", (String) idAndRows[i], "data", WIRE.toJson(idAndRows[i + 1])));
        }
        return zip("data.json", utf8(WIRE.toJson(tables)));
    }

    /** A ZIP with one stored entry, its sizes in the local header. */
    private static Reply zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(name);
            CRC32 crc = new CRC32();
            crc.update(content);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(content.length);
            entry.setCompressedSize(content.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(content);
            zip.closeEntry();
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /** Form fields of an urlencoded or multipart POST; a multipart file part goes to fileName/file. */
    static final class Form {
        final Map<String, String> fields = new HashMap<>();
        String fileName;
        byte[] file;

        Form(HttpExchange ex) throws IOException {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            int b = type.indexOf("boundary=");
            if (type.startsWith("multipart/form-data") && b >= 0) {
                parts(body, type.substring(b + 9).split(";")[0].replace("\"", "").trim());
            } else {
                for (String pair : new String(body, UTF_8).split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                            URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
                }
            }
        }

        String get(String key) {
            return fields.getOrDefault(key, "");
        }

        private void parts(byte[] body, String boundary) {
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
            int pos = indexOf(all, delimiter, 0);
            while (pos >= 0 && pos + delimiter.length + 2 <= all.length && all[pos + delimiter.length] != '-') {
                int head = pos + delimiter.length + 2;
                int next = indexOf(all, delimiter, head);
                int split = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), head);
                if (next < 0 || split < 0 || split > next) return;
                String headers = new String(all, head, split - head, ISO_8859_1);
                byte[] content = Arrays.copyOfRange(all, split + 4, next);
                String name = attribute(headers, "name");
                String fn = attribute(headers, "filename");
                if (fn != null) {
                    fileName = fn;
                    file = content;
                } else if (name != null) {
                    fields.put(name, new String(content, UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String headers, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
