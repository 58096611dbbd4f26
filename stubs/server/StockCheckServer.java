/*
 * Stand-in for the StockCheck Handlers server, which cannot be had here. It serves, on 127.0.0.1,
 * exactly the form POSTs that the app's HttpPost sends,
 * computing every answer from the request and its state, which it loads from a seed data file.
 *
 * Start: java -cp <gson jar> stubs/server/StockCheckServer.java stubs/seed.json 8080
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockCheckServer {

    static class Establishment { int id, rbd; String name, commune; }
    static class Product { int id; String name; }
    static class User { int id; String run, password, name, birthdate; int establishment_id; Integer extra_id; boolean disabled; }
    static class Gas { int id, rbd, type_gas; String name_supervisor, created; boolean pending = true; String office_guide, units_handlers; int id_handlers, image_bytes; }
    static class Zone { List<Establishment> establishments = new ArrayList<>(); List<Product> products = new ArrayList<>(); List<User> handlers = new ArrayList<>(); List<Gas> gas = new ArrayList<>(); }
    static class Seed { int version_code; Map<String, Zone> zones = new HashMap<>(); }

    /** A missing or malformed field ends the request with E3. */
    static class BadRequest extends Exception { }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Days of validity by the position chosen in the app's Periodos array. */
    private static final int[] PERIOD_DAYS = {0, 1, 2, 3, 7, 14, 30};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private Seed seed;
    private final List<JsonObject> remainders = new ArrayList<>();
    private final Map<String, String> rations = new HashMap<>();
    private int last_remainder_id;

    public StockCheckServer(Path seed_file) throws IOException { load(seed_file); }

    /** Replaces all state with the seed file's. */
    public synchronized void load(Path seed_file) throws IOException {
        seed = gson.fromJson(Files.readString(seed_file), Seed.class);
        remainders.clear();
        rations.clear();
        last_remainder_id = 0;
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = new StockCheckServer(Path.of(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("StockCheck stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), Form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (BadRequest e) {
            answer = Error("E3");
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JsonObject body = new JsonObject();
        body.add("response", answer);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> Form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String Field(Map<String, String> form, String name) throws BadRequest {
        String value = form.get(name);
        if (value == null || value.isEmpty()) throw new BadRequest();
        return value;
    }

    private static int Number(Map<String, String> form, String name) throws BadRequest {
        try {
            return Integer.parseInt(Field(form, name));
        } catch (NumberFormatException e) {
            throw new BadRequest();
        }
    }

    private static JsonObject Error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static JsonObject Flag(String key) {
        JsonObject flag = new JsonObject();
        flag.addProperty(key, true);
        return flag;
    }

    private synchronized JsonObject answer(String path, Map<String, String> form) throws BadRequest {
        Zone zone = seed.zones.get(Field(form, "zone"));
        if (zone == null) return Error("E1");

        switch (path) {
            case "/handlers/login-app.json": return Login(zone, Field(form, "run"), Field(form, "password"));
            case "/handlers/activate-account-app.json": {
                User user = UserById(zone, Number(form, "id"));
                if (user == null) return Error("E4");
                user.birthdate = Date(Field(form, "birthdate"));
                user.password = Field(form, "password");
                return Flag("ok");
            }
            case "/handlers/change-password-app.json": {
                User user = UserById(zone, Number(form, "id"));
                if (user == null) return Error("E4");
                if (!user.password.equals(Field(form, "old_password"))) return Error("E5");
                user.password = Field(form, "new_password");
                return Flag("ok");
            }
            case "/handlers/recover-password-app.json": return Recover(zone, Field(form, "run"), Date(Field(form, "birthdate")));
            case "/handlers/logout-app.json": return UserById(zone, Number(form, "id")) == null ? Error("E4") : Flag("ok");
            case "/handlers/get-version-code-app.json": {
                JsonObject answer = new JsonObject();
                answer.addProperty("version_code", seed.version_code);
                return answer;
            }
            case "/products/get-app.json": {
                JsonObject answer = Flag("success");
                answer.add("products", gson.toJsonTree(zone.products));
                return answer;
            }
            case "/remainders/save-app.json": return SaveSurplus(zone, Field(form, "surplus"));
            case "/remainders/get-app.json": return Remainders(Number(form, "establishment_id"));
            case "/remainders/delete-app.json": {
                int id = Number(form, "remainder_id");
                boolean deleted = remainders.removeIf(remainder -> remainder.get("id").getAsInt() == id && Deleteable(remainder));
                return deleted ? Flag("success") : Error("E8");
            }
            case "/rations/save-app.json": {
                Number(form, "handler_id");
                rations.put(form.get("zone") + "/" + Number(form, "establishment_id"), Field(form, "rations"));
                return Flag("success");
            }
            case "/rations/search-app.json": {
                JsonObject answer = Flag("success");
                answer.addProperty("rations", rations.get(form.get("zone") + "/" + Number(form, "establishment_id")));
                return answer;
            }
            case "/gas/get-request-gas-manipuladora.json": return GasRequests(zone, Number(form, "rbd"), Field(form, "isPending"));
            case "/gas/save-reception.json": return SaveReception(zone, form);
            default: return null;
        }
    }

    private JsonObject Login(Zone zone, String run, String password) {
        User user = UserByRun(zone, run);
        if (user == null || !user.password.equals(password)) return Error("E2");
        if (user.disabled) return Error("E4");

        Establishment establishment = EstablishmentById(zone, user.establishment_id);
        Establishment extra = user.extra_id == null ? null : EstablishmentById(zone, user.extra_id);

        JsonObject answer = new JsonObject();
        answer.addProperty("id", user.id);
        answer.addProperty("name", user.name);
        answer.addProperty("birthdate", user.birthdate);
        answer.addProperty("rbd", establishment.rbd);
        answer.add("extra_rbd", extra == null ? JsonNull.INSTANCE : gson.toJsonTree(extra.rbd));
        answer.add("establishment", gson.toJsonTree(establishment));
        answer.add("extra", extra == null ? JsonNull.INSTANCE : gson.toJsonTree(extra));
        answer.add("products", gson.toJsonTree(zone.products));
        return answer;
    }

    private JsonObject Recover(Zone zone, String run, String birthdate) {
        User user = UserByRun(zone, run);
        if (user == null) return Error("E7");

        JsonObject answer = new JsonObject();
        if (user.birthdate == null) {
            answer.addProperty("code", user.password);
            return answer;
        }
        if (!user.birthdate.equals(birthdate)) return Error("E6");

        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(letters.charAt(random.nextInt(letters.length())));
        user.password = code.toString();
        answer.addProperty("code", user.password);
        return answer;
    }

    private JsonObject SaveSurplus(Zone zone, String surplus_text) throws BadRequest {
        try {
            JsonObject surplus = JsonParser.parseString(surplus_text).getAsJsonObject();
            int validity = surplus.get("validity").getAsInt();
            int unit = surplus.get("unit").getAsInt();
            if (validity < 1 || validity >= PERIOD_DAYS.length || unit < 1 || unit > 7) throw new BadRequest();

            JsonArray leftovers = new JsonArray();
            for (JsonElement element : JsonParser.parseString(surplus.get("products").getAsString()).getAsJsonArray()) {
                JsonObject product = element.getAsJsonObject();
                String name = zone.products.stream().filter(p -> p.id == product.get("product_id").getAsInt())
                        .map(p -> p.name).findFirst().orElseThrow(BadRequest::new);
                JsonObject leftover = new JsonObject();
                leftover.addProperty("name", name);
                leftover.addProperty("amount", product.get("amount").getAsInt());
                leftovers.add(leftover);
            }
            if (leftovers.isEmpty()) throw new BadRequest();

            LocalDateTime dated = LocalDateTime.now().withNano(0);
            JsonObject remainder = new JsonObject();
            remainder.addProperty("id", ++last_remainder_id);
            remainder.addProperty("establishment_id", surplus.get("establishment_id").getAsInt());
            remainder.addProperty("handler_id", surplus.get("handler_id").getAsInt());
            remainder.addProperty("rbd", surplus.get("rbd").getAsInt());
            remainder.addProperty("unit", unit);
            remainder.addProperty("dated", STAMP.format(dated));
            remainder.addProperty("expiration", STAMP.format(PERIOD_DAYS[validity] == 30 ? dated.plusMonths(1) : dated.plusDays(PERIOD_DAYS[validity])));
            remainder.add("leftovers", leftovers);
            remainders.add(remainder);
            return Flag("success");
        } catch (RuntimeException e) {
            throw new BadRequest();
        }
    }

    /** An inventory can be deleted on the day it was registered. */
    private static boolean Deleteable(JsonObject remainder) {
        return remainder.get("dated").getAsString().startsWith(LocalDate.now().toString());
    }

    private JsonObject Remainders(int establishment_id) {
        JsonArray list = new JsonArray();
        for (int i = remainders.size() - 1; i >= 0; i--) {
            JsonObject remainder = remainders.get(i);
            if (remainder.get("establishment_id").getAsInt() != establishment_id) continue;
            JsonObject copy = remainder.deepCopy();
            copy.addProperty("deleteable", Deleteable(remainder));
            list.add(copy);
        }
        JsonObject answer = Flag("success");
        answer.add("remainders", list);
        return answer;
    }

    private JsonObject GasRequests(Zone zone, int rbd, String is_pending) throws BadRequest {
        if (!is_pending.equals("1") && !is_pending.equals("0")) throw new BadRequest();

        JsonArray list = new JsonArray();
        for (Gas gas : zone.gas) {
            if (gas.rbd != rbd || gas.pending != is_pending.equals("1")) continue;
            JsonObject request = new JsonObject();
            request.addProperty("id", gas.id);
            request.addProperty("rbd", gas.rbd);
            request.addProperty("name_establishment", zone.establishments.stream().filter(e -> e.rbd == gas.rbd).map(e -> e.name).findFirst().orElse(""));
            request.addProperty("name_supervisor", gas.name_supervisor);
            request.addProperty("created", gas.created);
            request.addProperty("type_gas", gas.type_gas);
            list.add(request);
        }
        JsonObject answer = new JsonObject();
        answer.add("gas", list);
        return answer;
    }

    private JsonObject SaveReception(Zone zone, Map<String, String> form) throws BadRequest {
        int id = Number(form, "id");
        Gas gas = zone.gas.stream().filter(g -> g.id == id && g.pending).findFirst().orElseThrow(BadRequest::new);
        int handler = Number(form, "id_handlers");
        String guide = Field(form, "office_guide");
        String units = Field(form, "units_handlers");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(Field(form, "image"));
        } catch (IllegalArgumentException e) {
            throw new BadRequest();
        }
        if (image.length == 0 || UserById(zone, handler) == null) throw new BadRequest();

        gas.id_handlers = handler;
        gas.office_guide = guide;
        gas.units_handlers = units;
        gas.image_bytes = image.length;
        gas.pending = false;
        return Flag("ok");
    }

    /** yyyy-MM-dd, as the app sends birthdates; anything else is malformed. */
    private static String Date(String text) throws BadRequest {
        try {
            return LocalDate.parse(text).toString();
        } catch (RuntimeException e) {
            throw new BadRequest();
        }
    }

    private static User UserByRun(Zone zone, String run) {
        return zone.handlers.stream().filter(u -> u.run.equalsIgnoreCase(run)).findFirst().orElse(null);
    }

    private static User UserById(Zone zone, int id) {
        return zone.handlers.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private static Establishment EstablishmentById(Zone zone, int id) {
        return zone.establishments.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }
}
