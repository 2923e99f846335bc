/*
 * Keeps accounts, sessions, domains and DNS records in static in-memory collections that reset
 * rebuilds from the seed file, so every change is lost when the process ends or reset runs, unlike
 * the registrar service, whose accounts and domains persist.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the registrar's REST API, https://api.service.example/api/v1/ (BetterClient's
 * base): sign-in tokens, account, domains, DNS, addresses and the two-factor (OneTouch) device
 * steps; cart and checkout are in {@link Checkout}, per-zone prices in {@link Prices}. State is
 * in memory, seeded from stubs/host/seed.json (-Dstubs.seed overrides the path) by
 * {@link #reset()}. Errors: 401 with shape A for a missing, unknown or expired access token;
 * shape B inside a 200 for the PUT/DELETE calls and the DNS host POST (the app checks only that
 * shape there); shape A inside a 200 for the OneTouch calls; shape A with a 4xx otherwise.
 * Domain dates are "MM/dd/yyyy"; expires_in is an absolute GMT "MM/dd/yyyy HH:mm:ss".
 */
public final class Registrar {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final long TOKEN_SECONDS = 3600;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    static final Pattern HOST_NAME = Pattern.compile("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}\\.?");
    /** The fixed path words; any other path segment is a name or an id. */
    private static final Set<String> WORDS = Set.of("exchange_token", "create_account", "refresh_token", "isonetouchenabled",
            "registeronetouchdevice", "getonetouchregistrationtoken", "confirmonetouchregistration", "register", "auto_renew",
            "registrar_lock", "whois_guard", "address", "ns", "host", "funds", "paypal", "stripe", "charge", "token", "cards",
            "url", "save_card");
    private static final Set<String> RECORD_TYPES = Set.of("A", "AAAA", "ALIAS", "CAA", "CNAME", "MX", "MXE", "NS", "SRV",
            "TXT", "URL", "URL301", "FRAME");

    static final class Seed {
        Account account;
        Map<String, Tld> tlds;
        List<String> taken;
        Map<String, Integer> coupons;
        List<String> defaultNameservers;
    }

    static final class Tld {
        String price;
        boolean icann;
    }

    static final class Account {
        int id;
        String username, password, email, firstName, lastName;
        BigDecimal balance;
        boolean twoFactor;
        List<Address> addresses = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        List<Domain> domains = new ArrayList<>();
        List<JsonObject> transfers = new ArrayList<>();
        transient String deviceId, deviceName, registrationToken, authyDeviceId;
        transient boolean deviceApproved, deviceConfirmed;
    }

    static final class Address {
        String id, addressName, firstName, lastName, jobTitle, organization;
        @SerializedName("address_1") String address1;
        @SerializedName("address_2") String address2;
        String city, state, zip, country, phone, phoneExt, fax, email;
        Boolean defaultAddress;
    }

    static final class Card {
        String id, customerId, applicationId, friendlyName, name, type;
        @SerializedName("first_4") String first4;
        @SerializedName("last_4") String last4;
        String expMonth, expYear;
        @SerializedName("default") boolean isDefault;
        Address billingAddress;
    }

    static final class Domain {
        int id;
        String domain, addressId;
        int createdDays, expiresDays;
        boolean autoRenew, locked, whoisGuard, whoisGuardAllotted;
        Dns dns;
        transient LocalDate created, expires;
        transient String whoisGuardEmail;
        /** The contact ids and registry attributes a new registration was ordered with. */
        transient Map<String, String> registration = new LinkedHashMap<>();
    }

    static final class Dns {
        boolean custom;
        List<String> nameservers = new ArrayList<>();
        List<Host> hosts = new ArrayList<>();
    }

    static final class Host {
        int id, ttl;
        /** Only MX records carry a preference; the answer leaves it out for the others. */
        Integer mxPref;
        String name, type, value;
    }

    private static final class Session {
        Account account;
        String access, refresh, ncpl;
        Instant expires;
    }

    static List<Account> accounts;
    static Map<String, Tld> tlds;
    static Set<String> taken;
    static Map<String, Integer> coupons;
    static List<String> defaultNameservers;
    private static List<Session> sessions;
    private static Map<String, Account> exchangeTokens;
    static int nextId;

    static {
        reset();
    }

    private Registrar() {
    }

    // ---- hooks for tests and the start ----

    /** Puts every replacement server back to the seed: accounts, carts, tokens, billing unpaid. */
    public static void reset() {
        Seed seed;
        String file = System.getProperty("stubs.seed", "stubs/host/seed.json");
        try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            seed = Http.GSON.fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("stubs seed: " + e, e);
        }
        synchronized (Http.LOCK) {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            nextId = 2000;
            for (Domain domain : seed.account.domains) {
                domain.created = today.plusDays(domain.createdDays);
                domain.expires = today.plusDays(domain.expiresDays);
                if (domain.dns == null)
                    domain.dns = new Dns();
                for (Host host : domain.dns.hosts)
                    nextId = Math.max(nextId, host.id + 1);
            }
            accounts = new ArrayList<>(List.of(seed.account));
            tlds = seed.tlds;
            taken = new HashSet<>(seed.taken);
            coupons = seed.coupons;
            defaultNameservers = seed.defaultNameservers;
            sessions = new ArrayList<>();
            exchangeTokens = new HashMap<>();
            Checkout.reset();
            Payments.reset();
        }
    }

    /** A one-time exchange token for auth/exchange_token, or null when the password is wrong. */
    public static String exchangeToken(String username, String password) {
        synchronized (Http.LOCK) {
            Account account = find(username);
            if (account == null || !account.password.equals(password))
                return null;
            String token = Http.token("ex");
            exchangeTokens.put(token, account);
            return token;
        }
    }

    /** Makes every access token issued so far expired, so the next call answers 401. */
    public static void expireAccessTokens() {
        synchronized (Http.LOCK) {
            for (Session session : sessions)
                session.expires = Instant.now().minusSeconds(1);
        }
    }

    /** The account's available balance as a decimal string, or null for an unknown user. */
    public static String balance(String username) {
        synchronized (Http.LOCK) {
            Account account = find(username);
            return account == null ? null : Http.money(account.balance);
        }
    }

    /**
     * A domain as the domain list shows it (values as strings, plus "owner" and its contact's
     * "address_id"), with the contact ids and registry attributes of its registration order, or null.
     */
    public static Map<String, String> domain(String name) {
        synchronized (Http.LOCK) {
            Account owner = owner(name);
            if (owner == null)
                return null;
            Map<String, String> map = new LinkedHashMap<>();
            listItem(domainOf(owner, name)).entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
            map.put("owner", owner.username);
            map.putAll(domainOf(owner, name).registration);
            map.put("address_id", details(domainOf(owner, name)).get("address_id").getAsString());
            return map;
        }
    }

    /** A domain's DNS answer as GET dns/{domain} gives it (JSON text), or null. */
    public static String dns(String name) {
        synchronized (Http.LOCK) {
            Account owner = owner(name);
            return owner == null ? null : dnsAnswer(domainOf(owner, name)).toString();
        }
    }

    /** The two-factor device id the user's confirmed OneTouch registration holds, or null. */
    public static String oneTouchDevice(String username) {
        synchronized (Http.LOCK) {
            Account account = find(username);
            return account == null || !account.deviceConfirmed ? null : account.authyDeviceId;
        }
    }

    // ---- state helpers for the other services ----

    static Account find(String username) {
        for (Account account : accounts)
            if (username != null && account.username.equalsIgnoreCase(username))
                return account;
        return null;
    }

    static Account owner(String domain) {
        for (Account account : accounts)
            for (Domain d : account.domains)
                if (d.domain.equalsIgnoreCase(domain))
                    return account;
        return null;
    }

    private static Domain domainOf(Account account, String name) {
        for (Domain d : account.domains)
            if (d.domain.equalsIgnoreCase(name))
                return d;
        return null;
    }

    /** The TLD of a full name: the longest known suffix ("co.uk" before "uk"), else the last label. */
    static String tldOf(String domain) {
        String name = domain.toLowerCase();
        for (int dot = name.indexOf('.'); dot >= 0; dot = name.indexOf('.', dot + 1))
            if (tlds.containsKey(name.substring(dot + 1)))
                return name.substring(dot + 1);
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Taken when registered in any account, pending transfer, or in the seed's taken list. */
    static boolean isTaken(String domain) {
        String name = domain.toLowerCase();
        if (taken.contains(name) || owner(name) != null)
            return true;
        for (Account account : accounts)
            for (JsonObject transfer : account.transfers)
                if (name.equalsIgnoreCase(Http.str(transfer, "domain")))
                    return true;
        return false;
    }

    static boolean isValidName(String domain) {
        return domain != null && HOST_NAME.matcher(domain.toLowerCase()).matches() && !domain.endsWith(".")
                && tlds.containsKey(tldOf(domain));
    }

    /**
     * Only adds the name to the account's in-memory domain list with a fresh id and empty DNS,
     * whereas the registrar service registers the name with the registry.
     */
    static Domain register(Account account, String name, int years, boolean whoisGuard, boolean autoRenew) {
        Domain domain = new Domain();
        domain.id = nextId++;
        domain.domain = name.toLowerCase();
        domain.created = LocalDate.now(ZoneOffset.UTC);
        domain.expires = domain.created.plusYears(years);
        domain.autoRenew = autoRenew;
        domain.whoisGuard = whoisGuard;
        domain.whoisGuardAllotted = whoisGuard;
        domain.dns = new Dns();
        account.domains.add(domain);
        return domain;
    }

    static Domain renew(Account account, String name, int years) {
        Domain domain = domainOf(account, name);
        if (domain != null)
            domain.expires = domain.expires.plusYears(years);
        return domain;
    }

    static Address address(Account account, String id) {
        for (Address address : account.addresses)
            if (address.id.equals(id))
                return address;
        return null;
    }

    /** The account of the request's bearer token; 401 when it is unknown or expired, or absent and required. */
    static Account account(HttpExchange exchange, boolean required) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            if (required)
                throw new Http.Fail(401, 4010, "Authentication required");
            return null;
        }
        String token = header.substring(7).trim();
        for (Session session : sessions)
            if (token.equals(session.access)) {
                if (session.expires.isBefore(Instant.now()))
                    throw new Http.Fail(401, 4011, "The access token has expired");
                return session.account;
            }
        throw new Http.Fail(401, 4012, "The access token is not valid");
    }

    /** A "username" sent with the request has to be the token's account. */
    static void checkUser(Account account, JsonObject params) {
        String username = Http.str(params, "username");
        if (username != null && !username.isEmpty() && !username.equalsIgnoreCase(account.username))
            throw new Http.Fail(400, 4013, "The user name does not match the signed-in account");
    }

    // ---- the API ----

    public static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String relative = path.startsWith("/api/v1/") ? path.substring(8) : "";
        boolean shapeB = method.equals("PUT") || method.equals("DELETE")
                || (method.equals("POST") && relative.startsWith("dns/"));
        boolean oneTouch = relative.contains("onetouch");
        synchronized (Http.LOCK) {
            try {
                Http.json(exchange, 200, route(exchange, method, relative.split("/"), Http.params(exchange)));
            } catch (Http.Fail fail) {
                if (fail.status != 401 && shapeB)
                    Http.json(exchange, 200, Http.shapeB(fail.code, fail.getMessage()));
                else
                    Http.json(exchange, fail.status != 401 && oneTouch ? 200 : fail.status, fail.body());
            }
        }
    }

    private static JsonElement route(HttpExchange exchange, String method, String[] s, JsonObject p) {
        StringBuilder key = new StringBuilder(method).append(' ').append(s[0]);
        for (int i = 1; i < s.length; i++)
            key.append('/').append(WORDS.contains(s[i]) ? s[i] : "*");
        String call = key.toString();
        switch (call) {
            case "POST auth/exchange_token": {
                Account account = exchangeTokens.remove(Http.required(p, "token"));
                if (account == null)
                    throw new Http.Fail(400, 4001, "The exchange token is not valid");
                return tokens(account);
            }
            case "POST auth/create_account":
                return createAccount(p);
            case "POST auth/refresh_token":
                return refresh(p);
            case "GET prices/register/*":
                return Prices.zone(s[2]);
            case "POST cart":
            case "GET cart":
                return Checkout.cart(method, p, account(exchange, false));
            default:
                break;
        }
        Account account = account(exchange, true);
        checkUser(account, p);
        if (s[0].equals("checkout"))
            return Checkout.checkout(call.substring(call.indexOf(' ') + 1), p, account);
        if (s[0].equals("auth"))
            return oneTouch(call, p, account);
        switch (call) {
            case "GET user":
                return user(account);
            case "GET transfers":
                return Http.of("transfers", page(account.transfers, p, true));
            case "GET domain": {
                List<JsonObject> items = new ArrayList<>();
                account.domains.forEach(d -> items.add(listItem(d)));
                return Http.of("domains", page(items, p, true));
            }
            case "GET address": {
                List<JsonObject> items = new ArrayList<>();
                account.addresses.forEach(a -> items.add(addressAnswer(account, a)));
                return Http.of("addresses", page(items, p, false));
            }
            case "POST address":
                return addressAnswer(account, saveAddress(account, p));
            default:
                break;
        }
        Domain domain = s.length > 1 ? domainOf(account, s[1]) : null;
        if (domain == null)
            throw new Http.Fail(404, 4040, "Domain " + (s.length > 1 ? s[1] : "") + " not found in this account");
        switch (call) {
            case "GET domain/*":
                return details(domain);
            case "PUT domain/*/auto_renew":
                domain.autoRenew = need(Http.bool(p, "auto_renew"), "auto_renew");
                return details(domain);
            case "PUT domain/*/registrar_lock":
                domain.locked = need(Http.bool(p, "registrar_lock"), "registrar_lock");
                return details(domain);
            case "PUT domain/*/whois_guard":
                return whoisGuard(domain, need(Http.bool(p, "whois_guard"), "whois_guard"), Http.str(p, "email"));
            case "PUT domain/*/address": {
                String id = Http.required(p, "address_id");
                if (address(account, id) == null)
                    throw new Http.Fail(404, 4041, "Address " + id + " not found");
                domain.addressId = id;
                return details(domain);
            }
            case "GET dns/*":
                return dnsAnswer(domain);
            case "PUT dns/*/ns":
                return nameservers(domain, p);
            case "POST dns/*/host":
            case "PUT dns/*/host/*":
            case "DELETE dns/*/host/*":
                return hostRecord(domain, method, s.length > 3 ? s[3] : null, p);
            default:
                throw new Http.Fail(404, 4042, "No such call: " + call);
        }
    }

    private static boolean need(Boolean value, String key) {
        if (value == null)
            throw new Http.Fail(400, 1001, "Missing parameter " + key);
        return value;
    }

    private static <T> JsonArray page(List<T> items, JsonObject p, boolean pageNumbers) {
        int size = Http.integer(p, "size", 20);
        int start = Http.integer(p, "start", pageNumbers ? 1 : 0);
        if (size < 1 || start < (pageNumbers ? 1 : 0))
            throw new Http.Fail(400, 1004, "size and start are out of range");
        int from = pageNumbers ? (start - 1) * size : start;
        JsonArray array = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++)
            array.add(Http.GSON.toJsonTree(items.get(i)));
        return array;
    }

    private static JsonObject tokens(Account account) {
        Session session = new Session();
        session.account = account;
        session.refresh = Http.token("rt");
        session.ncpl = Http.token("nc");
        sessions.add(session);
        return access(session);
    }

    private static JsonObject access(Session session) {
        session.access = Http.token("at");
        session.expires = Instant.now().plusSeconds(TOKEN_SECONDS);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", session.access);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", EXPIRY.format(session.expires));
        answer.addProperty("refresh_token", session.refresh);
        answer.addProperty("ncpl_token", session.ncpl);
        return answer;
    }

    private static JsonObject refresh(JsonObject p) {
        String token = Http.required(p, "token");
        for (Session session : sessions)
            if (token.equals(session.refresh))
                return access(session);
        throw new Http.Fail(401, 4014, "The refresh token is not valid");
    }

    private static JsonObject createAccount(JsonObject p) {
        String username = Http.str(p, "username"), password = Http.str(p, "password");
        String first = Http.str(p, "first_name"), last = Http.str(p, "last_name"), email = Http.str(p, "email");
        JsonArray errors = new JsonArray();
        if (username == null || !username.matches("[A-Za-z0-9]{4,20}"))
            errors.add(error(2011103, "User name must be 4 to 20 letters or digits"));
        else if (find(username) != null)
            errors.add(error(4023103, "User name " + username + " is taken"));
        if (password == null || password.length() < 8 || !password.matches(".*[A-Z].*") || !password.matches(".*[a-z].*")
                || !password.matches(".*[0-9].*") || !password.matches(".*[^A-Za-z0-9].*"))
            errors.add(error(2011335, "The password does not meet the password policy"));
        if (first == null || first.isEmpty())
            errors.add(error(2011151, "First name is required"));
        if (last == null || last.isEmpty())
            errors.add(error(2011152, "Last name is required"));
        if (email == null || !EMAIL.matcher(email).matches())
            errors.add(error(2011153, "Email address is not valid"));
        else
            for (Account other : accounts)
                if (other.email.equalsIgnoreCase(email))
                    errors.add(error(2033153, "Email address is already in use"));
        if (errors.size() > 0) {
            JsonObject answer = Http.shapeA(0, "The account could not be created");
            answer.add("errors", errors);
            throw new Http.Fail(400, answer);
        }
        Account account = new Account();
        account.id = nextId++;
        account.username = username;
        account.password = password;
        account.firstName = first;
        account.lastName = last;
        account.email = email;
        account.balance = BigDecimal.ZERO;
        Address profile = new Address();
        profile.id = "0";
        profile.addressName = "Profile";
        profile.defaultAddress = true;
        profile.firstName = first;
        profile.lastName = last;
        profile.email = email;
        account.addresses.add(profile);
        accounts.add(account);
        return tokens(account);
    }

    private static JsonObject error(int code, String message) {
        return Http.shapeA(code, message).getAsJsonArray("errors").get(0).getAsJsonObject();
    }

    private static JsonObject user(Account account) {
        JsonObject balance = new JsonObject();
        balance.addProperty("currency", "USD");
        balance.addProperty("available_balance", Http.money(account.balance));
        balance.addProperty("account_balance", Http.money(account.balance));
        balance.addProperty("earned_amount", "0.00");
        balance.addProperty("withdrawable_amount", "0.00");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", account.id);
        answer.addProperty("username", account.username);
        answer.add("balance", balance);
        answer.add("profile_address", addressAnswer(account, address(account, "0")));
        return answer;
    }

    private static JsonObject listItem(Domain d) {
        JsonObject item = new JsonObject();
        item.addProperty("id", d.id);
        item.addProperty("domain", d.domain);
        item.addProperty("expired", d.expires.isBefore(LocalDate.now(ZoneOffset.UTC)) ? 1 : 0);
        item.addProperty("locked", d.locked ? 1 : 0);
        item.addProperty("auto_renew", d.autoRenew ? 1 : 0);
        item.addProperty("whois_guard", d.whoisGuard ? 1 : 0);
        item.addProperty("created", DATE.format(d.created));
        item.addProperty("expires", DATE.format(d.expires));
        return item;
    }

    private static JsonObject details(Domain d) {
        JsonObject answer = listItem(d);
        answer.add("registrar_lock", Http.of("status", d.locked));
        JsonObject whoisGuard = Http.of("status", !d.whoisGuardAllotted ? "NotAlloted" : d.whoisGuard ? "ENABLED" : "DISABLED");
        if (d.whoisGuard && d.whoisGuardEmail != null)
            whoisGuard.addProperty("email", d.whoisGuardEmail);
        answer.add("whois_guard", whoisGuard);
        answer.addProperty("address_id", d.addressId == null ? "0" : d.addressId);
        return answer;
    }

    private static JsonObject whoisGuard(Domain domain, boolean on, String email) {
        if (on && !domain.whoisGuardAllotted)
            throw new Http.Fail(400, 4020, "WhoisGuard is not allotted to " + domain.domain);
        if (on && (email == null || !EMAIL.matcher(email).matches()))
            throw new Http.Fail(400, 4021, "A valid forwarding email is needed to turn WhoisGuard on");
        domain.whoisGuard = on;
        domain.whoisGuardEmail = on ? email : null;
        return details(domain);
    }

    static JsonObject addressAnswer(Account account, Address address) {
        JsonObject answer = Http.GSON.toJsonTree(address).getAsJsonObject();
        answer.addProperty("username", account.username);
        answer.addProperty("valid", address.address1 != null && address.city != null && address.country != null
                && address.phone != null);
        return answer;
    }

    private static Address saveAddress(Account account, JsonObject p) {
        String id = Http.str(p, "id");
        Address address = id == null || id.isEmpty() ? new Address() : address(account, id);
        if (address == null)
            throw new Http.Fail(404, 4041, "Address " + id + " not found");
        JsonArray errors = new JsonArray();
        String[][] required = {{"first_name", "First name"}, {"last_name", "Last name"}, {"address_1", "Address"},
                {"city", "City"}, {"country", "Country"}, {"phone", "Phone"}};
        for (String[] field : required)
            if (Http.str(p, field[0]) == null || Http.str(p, field[0]).isEmpty())
                errors.add(error(2011170, field[1] + " is required"));
        String email = Http.str(p, "email");
        if (email == null || !EMAIL.matcher(email).matches())
            errors.add(error(2011153, "Email address is not valid"));
        String phone = Http.str(p, "phone");
        if (phone != null && !phone.isEmpty() && !phone.matches("\\+?\\d{1,3}\\.\\d{4,14}"))
            errors.add(error(2011171, "Phone must look like +1.5555550100"));
        if (errors.size() > 0) {
            JsonObject answer = Http.shapeA(0, "The address could not be saved");
            answer.add("errors", errors);
            throw new Http.Fail(400, answer);
        }
        // the form's keys are the answer's keys: copy them onto the address
        JsonObject merged = Http.GSON.toJsonTree(address).getAsJsonObject();
        for (String key : new String[] {"address_name", "first_name", "last_name", "job_title", "organization", "address_1",
                "address_2", "city", "state", "zip", "country", "phone", "phone_ext", "fax", "email"})
            if (Http.str(p, key) != null)
                merged.addProperty(key, Http.str(p, key));
        Address saved = Http.GSON.fromJson(merged, Address.class);
        if (address.id == null) {
            saved.id = String.valueOf(nextId++);
            saved.defaultAddress = false;
            account.addresses.add(saved);
        } else {
            account.addresses.set(account.addresses.indexOf(address), saved);
        }
        return saved;
    }

    private static JsonObject dnsAnswer(Domain domain) {
        JsonObject answer = new JsonObject();
        answer.addProperty("domain", domain.domain);
        answer.addProperty("custom_dns", domain.dns.custom);
        answer.add("nameservers", Http.GSON.toJsonTree(domain.dns.custom ? domain.dns.nameservers : defaultNameservers));
        answer.add("host_records", Http.GSON.toJsonTree(domain.dns.custom ? List.of() : domain.dns.hosts));
        return answer;
    }

    private static JsonObject nameservers(Domain domain, JsonObject p) {
        boolean custom = need(Http.bool(p, "custom"), "custom");
        List<String> list = new ArrayList<>();
        if (custom) {
            JsonElement sent = p.get("nameservers");
            if (sent == null || !sent.isJsonArray() || sent.getAsJsonArray().size() < 2 || sent.getAsJsonArray().size() > 4)
                throw new Http.Fail(400, 4030, "Give 2 to 4 name servers");
            for (JsonElement ns : sent.getAsJsonArray()) {
                String name = ns.getAsString().trim().toLowerCase();
                if (!HOST_NAME.matcher(name).matches())
                    throw new Http.Fail(400, 4031, "Name server " + name + " is not a host name");
                list.add(name);
            }
        }
        domain.dns.custom = custom;
        domain.dns.nameservers = list;
        return dnsAnswer(domain);
    }

    private static JsonObject hostRecord(Domain domain, String method, String id, JsonObject p) {
        Host host = null;
        if (id != null) {
            for (Host h : domain.dns.hosts)
                if (String.valueOf(h.id).equals(id))
                    host = h;
            if (host == null)
                throw new Http.Fail(404, 4032, "Host record " + id + " not found");
        }
        if (domain.dns.custom)
            throw new Http.Fail(400, 4033, domain.domain + " uses custom name servers; host records are not served");
        if (method.equals("DELETE")) {
            domain.dns.hosts.remove(host);
            return dnsAnswer(domain);
        }
        String type = Http.required(p, "type").toUpperCase();
        String name = Http.str(p, "name") == null || Http.str(p, "name").isEmpty() ? "@" : Http.str(p, "name");
        String value = Http.required(p, "value");
        int ttl = Http.integer(p, "ttl", 1800);
        if (!RECORD_TYPES.contains(type))
            throw new Http.Fail(400, 4034, "Unknown record type " + type);
        if (!name.matches("@|\\*|(\\*\\.)?[A-Za-z0-9_]([A-Za-z0-9_.-]*[A-Za-z0-9_])?"))
            throw new Http.Fail(400, 4035, "Host name " + name + " is not valid");
        if (type.equals("A") && !value.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"))
            throw new Http.Fail(400, 4036, "An A record needs an IPv4 address");
        if (type.equals("AAAA") && !value.matches("[0-9A-Fa-f:]+") )
            throw new Http.Fail(400, 4037, "An AAAA record needs an IPv6 address");
        if (ttl < 0)
            throw new Http.Fail(400, 4038, "TTL must not be negative");
        if (host == null) {
            host = new Host();
            host.id = nextId++;
            domain.dns.hosts.add(host);
        }
        host.type = type;
        host.name = name;
        host.value = value;
        host.ttl = ttl;
        host.mxPref = !type.startsWith("MX") ? null
                : Http.integer(p, "mx_pref", host.mxPref == null ? 10 : host.mxPref);
        return dnsAnswer(domain);
    }

    private static JsonObject oneTouch(String call, JsonObject p, Account account) {
        String ncpl = Http.required(p, "token");
        boolean known = false;
        for (Session session : sessions)
            known |= session.account == account && ncpl.equals(session.ncpl);
        if (!known)
            throw new Http.Fail(400, 4050, "The session token is not valid");
        if (call.equals("GET auth/isonetouchenabled")) {
            JsonObject answer = Http.of("is_enabled", account.twoFactor);
            answer.addProperty("device_status", deviceStatus(account, Http.str(p, "mobileDeviceId")));
            return answer;
        }
        if (!account.twoFactor)
            throw new Http.Fail(400, 4051, "Two-factor authentication is off for this account");
        String deviceId = Http.required(p, "device_id");
        switch (call) {
            case "POST auth/registeronetouchdevice":
                if (deviceStatus(account, deviceId) == 3)
                    throw new Http.Fail(400, 4052, "This device is registered for a different user");
                if (!deviceId.equals(account.deviceId)) {
                    account.deviceId = deviceId;
                    account.deviceConfirmed = false;
                    account.registrationToken = null;
                }
                account.deviceName = Http.str(p, "name");
                account.deviceApproved = true;
                return Http.of("is_approved", true);
            case "GET auth/getonetouchregistrationtoken": {
                boolean approved = account.deviceApproved && deviceId.equals(account.deviceId);
                JsonObject answer = Http.of("is_approved", approved);
                if (approved) {
                    account.registrationToken = Http.token("reg");
                    TwoFactorServer.acceptRegistrationToken(account.registrationToken);
                    answer.addProperty("registration_token", account.registrationToken);
                }
                answer.addProperty("is_registered", approved && account.deviceConfirmed);
                return answer;
            }
            case "POST auth/confirmonetouchregistration": {
                String authyDeviceId = Http.str(p, "authy_device_id");
                boolean success = deviceId.equals(account.deviceId) && account.registrationToken != null
                        && authyDeviceId != null && !authyDeviceId.isEmpty();
                if (success) {
                    account.deviceConfirmed = true;
                    account.authyDeviceId = authyDeviceId;
                }
                return Http.of("success", success);
            }
            default:
                throw new Http.Fail(404, 4042, "No such call: " + call);
        }
    }

    /** 0 unknown, 1 not registered, 2 registered, 3 registered for a different user, 4 registration possible. */
    private static int deviceStatus(Account account, String deviceId) {
        if (deviceId == null || deviceId.isEmpty())
            return 0;
        for (Account other : accounts)
            if (other != account && other.deviceConfirmed && deviceId.equals(other.deviceId))
                return 3;
        if (!deviceId.equals(account.deviceId))
            return 1;
        return account.deviceConfirmed ? 2 : account.deviceApproved ? 4 : 1;
    }
}
