// Part of the back-end stand-in (StubServer): the state and the answers. Users, tokens,
// verification codes (printed to the log instead of an SMS or e-mail), devices, shares (at most 5
// a device), signed share QR codes (valid 300 s), push mappings, cloud keys, firmware files.
// Everything is in memory; /__stub/reset clears it. Replies use the shapes the app parses:
// {status, data, error} (status "0" ok, "-3" token expired), md.net.* beans, plain text files.

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each request under one lock: `handle` picks an endpoint method by path, and most of them
 * first resolve the caller through the token map, then check ownership, change the in-memory lists
 * and build a `Reply` with `map`, `json` or `status`. A single `nextId` counter numbers users,
 * devices, shares and push mids, so no two of them get the same number. `reset` also draws a new
 * signing key, so QR signs made before it no longer match. Registration needs a code from
 * `getCode` first. The `/__stub/` paths let a test read codes, expire tokens or signs, set a
 * device's plan and put a day of recordings into the `ObjectStore`.
 */
final class Backend {

    static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000, CODE_LIFE = 5 * 60 * 1000, CODE_GAP = 60 * 1000,
            VERIFIED_LIFE = 10 * 60 * 1000, SIGN_LIFE = 300 * 1000;
    static final int SHARE_LIMIT = 5;
    /** The object store's buckets; a device's plan (bucketName) names the ones its recordings go to. */
    static final List<String> CLOUD_BUCKETS = List.of("zhongsuo-3day-bucket", "zhongsuo-seven-bucket", "zhongsuo-month-bucket");

    static final class Reply {
        final int code;
        final String type, body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static final class User {
        int id;
        String phone, email, pwd; // pwd as the app sends it (encryptSecondary)
    }

    static final class Token {
        int user;
        long expires;
    }

    static final class Code {
        String sid, account, code;
        int type;
        long sent;
        boolean verified;
    }

    static final class Device {
        int id, owner, recordSwitch;
        long signsExpired; // share QR codes signed up to this time count as expired (test control)
        String did, pwd, name, type, suitState = "-2", bucketName;
    }

    static final class Share {
        int id, friend, access;
        Device device;
    }

    static final class Mapping {
        String mid, did, pushKey;
        boolean mob, enabled = true;
    }

    final ObjectStore store = new ObjectStore();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signKey = new byte[32];
    private int nextId;
    private final List<User> users = new ArrayList<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<Code> codes = new ArrayList<>();
    private final Map<String, Long> verified = new HashMap<>(); // account -> time its code was checked
    private final List<Device> devices = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Mapping> mappings = new ArrayList<>();
    private final Map<String, Boolean> issued = new HashMap<>(); // every mid given out, and whether in the mob style
    private final Map<String, String> firmware = new HashMap<>(), changelogs = new HashMap<>();
    private final List<String> orders = new ArrayList<>();
    private final Map<String, Integer> lists = new HashMap<>(); // token -> device lists asked for with it
    private int force;
    private long minVersion;
    private String massage;

    Backend() {
        reset();
    }

    private void reset() {
        random.nextBytes(signKey);
        nextId = 10001;
        users.clear();
        tokens.clear();
        codes.clear();
        verified.clear();
        devices.clear();
        shares.clear();
        mappings.clear();
        issued.clear();
        firmware.clear();
        changelogs.clear();
        orders.clear();
        lists.clear();
        force = 0;
        minVersion = 0;
        massage = null;
        store.reset(CLOUD_BUCKETS);
    }

    synchronized Reply handle(String path, String host, Map<String, String> p, Map<String, String> headers, String ip) {
        if (path.startsWith("/__stub/")) return admin(path.substring(8), p);
        if (path.startsWith("/avsversion/") && path.endsWith("/AvsVersion.html")) {
            String[] parts = path.split("/");
            String version = firmware.get(parts[parts.length - 2]);
            return version == null ? new Reply(404, "text/plain", "") : new Reply(200, "text/html", version);
        }
        if (path.startsWith("/UpgChangeLog/V") && path.endsWith(".html")) {
            String details = changelogs.get(path.substring(15, path.length() - 5));
            return details == null ? new Reply(404, "text/plain", "") : json(map("details", details));
        }
        switch (path) {
            case "/user/login.html": return login(p);
            case "/user/checktoken.html": return checkToken(p, ip);
            case "/user/checkaccount.html": return checkAccount(p);
            case "/user/getvfcode.html": return getCode(p);
            case "/user/check_vfcode.html": return checkCode(p, headers.get("sid"));
            case "/user/reg.html": return register(p, headers.get("sid"));
            case "/user/forgetpwd.html": return changePassword(p);
            case "/user/modphone.html": return changeAccount(p, "phone");
            case "/user/modemail.html": return changeAccount(p, "email");
            case "/user/delete.html": return deleteUser(p);
            case "/app/force.html": return json(map("status", "200", "ver", minVersion > parseLong(p.get("version")) ? Math.max(force, 2) : force, "massage", massage));
            case "/device/addDev2.html": return addDevice(p);
            case "/device/suit/queryDevs.html": return queryDevices(p);
            case "/device/delDev.html": return deleteDevice(p);
            case "/device/editDevPwd.html": return editDevice(p, "pwd");
            case "/device/editDevName.html": return editDevice(p, "name");
            case "/deviceShare/v2/share.html": return share(p);
            case "/deviceShare/shareUserList.html": return shareList(p);
            case "/deviceShare/unshare.html": return editShare(p, true);
            case "/deviceShare/updateaccess.html": return editShare(p, false);
            case "/deviceShare/getSign.html": return getSign(p);
            case "/deviceShare/v2/shareByQrcode.html": return shareByQrcode(p);
            case "/icp/sync.html": return pushSync(p);
            case "/icp/mapping.html": return pushMapping(p);
            case "/icp/update.html": return pushUpdate(p);
            case "/icp/unmapping.html": return pushUnmapping(p);
            case "/access/ast": return cloudKeys(p);
            case "/suitDevice/switchState": return cloudSwitch(p);
            case "/suit/index": return shop(p);
            case "/suit/pay": return pay(p);
            case "/": return page("Help and feedback", "<p>Questions about your cameras: see the user guide in the app, "
                    + "or write to the support team from this page.</p>");
            default: return new Reply(404, "text/plain", "");
        }
    }

    // ---- accounts ----

    private Reply login(Map<String, String> p) {
        User u = findUser(p.get("name"));
        if (u == null || !samePassword(u.pwd, p.get("pwd"))) return status("-2", "user name or password invalid");
        String token = newToken(u);
        Map<String, Object> data = userData(u);
        data.put("token", token);
        return json(map("status", "0", "data", data));
    }

    private Reply checkToken(Map<String, String> p, String ip) {
        User u = user(p.get("tk"));
        if (u == null) return status("-3", "token invalid");
        Map<String, Object> data = userData(u);
        data.put("name", u.phone != null ? u.phone : u.email);
        data.put("ip", ip);
        return json(map("status", "0", "data", data));
    }

    private Reply checkAccount(Map<String, String> p) {
        String account = p.get("email_phone");
        if (blank(account)) return status("-2", "account empty");
        if (!isEmail(account) && !isPhone(account)) return status("-5", "account invalid");
        return findUser(account) != null ? status("-4", "account exists") : status("-3", "account free");
    }

    private Reply getCode(Map<String, String> p) {
        String account = p.get("email_phone");
        int type = (int) parseLong(p.get("type"));
        if (blank(account) || (account.contains("@") && !isEmail(account))) return status("-4", "parameter error");
        if (!account.contains("@") && !account.matches("\\d+")) return status("-2", "phone number wrong");
        if (!account.contains("@") && !isPhone(account)) return status("-6", "phone number rule");
        long now = System.currentTimeMillis();
        for (Code c : codes) {
            if (c.account.equals(account) && c.type == type && now - c.sent < CODE_GAP) return status("-3", "too frequent");
        }
        Code c = new Code();
        c.sid = hex(16);
        c.account = account;
        c.type = type;
        c.sent = now;
        c.code = String.format("%06d", random.nextInt(1000000));
        codes.add(c);
        StubServer.log("[code] to " + account + " (type " + type + "): " + c.code);
        return json(map("status", "0", "data", c.sid));
    }

    private Reply checkCode(Map<String, String> p, String sid) {
        Code c = code(sid);
        if (c == null) return status("-3", "no such verification");
        if (System.currentTimeMillis() - c.sent > CODE_LIFE) return status("-2", "code expired");
        if (!c.code.equals(p.get("vfcode"))) return status("-4", "code wrong");
        c.verified = true;
        verified.put(c.account, System.currentTimeMillis());
        return status("0", null);
    }

    private Reply register(Map<String, String> p, String sid) {
        Code c = code(sid);
        String name = p.get("name");
        if (c != null && System.currentTimeMillis() - c.sent > CODE_LIFE) return status("-2", "code expired");
        if (c == null || !c.code.equals(p.get("vfcode")) || !c.account.equals(name)) return status("-3", "code invalid");
        if (blank(name) || findUser(name) != null) return status("-4", "user name invalid");
        if (blank(plain(p.get("pwd")))) return status("-5", "password invalid");
        codes.remove(c);
        User u = new User();
        u.id = nextId++;
        if (isEmail(name)) u.email = name;
        else u.phone = name;
        u.pwd = p.get("pwd");
        users.add(u);
        return status("0", null);
    }

    /** Reset (after a checked code, no old password) or change (token and old password). */
    private Reply changePassword(Map<String, String> p) {
        User u = findUser(p.get("email_phone"));
        if (u == null) return status("-2", "account invalid");
        String newp = p.get("newp"), oldp = p.get("oldp");
        if (blank(newp) || blank(oldp)) return status("-6", "password empty");
        if (blank(plain(newp))) return status("-7", "password rule");
        Long checked = verified.get(account(u));
        if (newp.equals(oldp) && checked != null && System.currentTimeMillis() - checked < VERIFIED_LIFE) {
            verified.remove(account(u));
            u.pwd = newp;
            return status("0", null);
        }
        if (blank(p.get("token"))) return status("-4", "not signed in");
        if (user(p.get("token")) != u) return status("-3", "token invalid");
        if (!samePassword(u.pwd, oldp)) return status("-5", "old password wrong");
        u.pwd = newp;
        tokens.values().removeIf(t -> t.user == u.id);
        return json(map("status", "0", "data", newToken(u)));
    }

    private Reply changeAccount(Map<String, String> p, String field) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        String account = p.get(field);
        Long checked = blank(account) ? null : verified.get(account);
        if (checked == null || System.currentTimeMillis() - checked > VERIFIED_LIFE) return status("-2", "account not verified");
        User other = findUser(account);
        if (other != null && other != u) return status("-2", "account used");
        verified.remove(account);
        if (field.equals("phone")) u.phone = account;
        else u.email = account;
        return status("0", null);
    }

    private Reply deleteUser(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        users.remove(u);
        tokens.values().removeIf(t -> t.user == u.id);
        shares.removeIf(s -> s.friend == u.id || s.device.owner == u.id);
        devices.removeIf(d -> d.owner == u.id);
        return status("0", null);
    }

    // ---- devices ----

    private Reply addDevice(Map<String, String> p) {
        if (blank(p.get("utoken"))) return status("-6", "not signed in");
        User u = user(p.get("utoken"));
        if (u == null) return status("-7", "token invalid");
        String did = plain(p.get("did"));
        if (blank(did)) return status("-2", "did invalid");
        if (blank(p.get("name"))) return status("-3", "name invalid");
        if (p.containsKey("pwd") && blank(plain(p.get("pwd")))) return status("-4", "password invalid");
        Device d = device(did);
        if (d != null && d.owner != u.id) {
            Map<String, Object> data = map("did", did, "deviceId", String.valueOf(d.id), "masterId", String.valueOf(d.owner));
            User owner = userById(d.owner);
            if (owner != null) data.put("master", account(owner));
            for (Share s : shares) if (s.device == d && s.friend == u.id) data.put("shareId", String.valueOf(s.id));
            return json(map("status", "-5", "data", data, "error", "owned by another account"));
        }
        if (d == null) {
            d = new Device();
            d.id = nextId++;
            d.did = did;
            d.owner = u.id;
            devices.add(d);
        }
        d.name = p.get("name");
        d.type = p.get("type");
        if (p.containsKey("pwd")) d.pwd = p.get("pwd");
        Map<String, Object> data = map("did", did, "deviceId", String.valueOf(d.id), "shareId", "0",
                "suitState", d.suitState, "recordSwitch", String.valueOf(d.recordSwitch));
        if (d.bucketName != null) data.put("bucketName", d.bucketName);
        return json(map("status", "0", "data", data));
    }

    private Reply queryDevices(Map<String, String> p) {
        if (blank(p.get("token"))) return status("-4", "not signed in");
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        lists.merge(p.get("token"), 1, Integer::sum);
        List<Object> list = new ArrayList<>();
        for (Device d : devices) if (d.owner == u.id) list.add(camera(d, null));
        for (Share s : shares) if (s.friend == u.id) list.add(camera(s.device, s));
        return list.isEmpty() ? status("-2", "no devices") : json(map("status", "0", "data", list));
    }

    private Map<String, Object> camera(Device d, Share s) {
        Map<String, Object> c = map("id", d.id, "masterId", d.owner, "uid", encrypt(d.did), "pwd", d.pwd, "type", d.type,
                "name", d.name, "suitState", d.suitState, "isShareDevice", s != null, "recordSwitch", d.recordSwitch);
        if (d.bucketName != null) c.put("bucketName", d.bucketName);
        if (s != null) {
            c.put("shareDeviceId", s.id);
            c.put("shareAccess", s.access);
        }
        return c;
    }

    private Reply deleteDevice(Map<String, String> p) {
        if (blank(p.get("utoken"))) return status("-4", "not signed in");
        User u = user(p.get("utoken"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(plain(p.get("did")));
        if (d != null && d.owner == u.id) {
            devices.remove(d);
            shares.removeIf(s -> s.device == d);
            return status("0", null);
        }
        if (d != null && shares.removeIf(s -> s.device == d && s.friend == u.id)) return status("0", null);
        return status("-2", "no such device");
    }

    private Reply editDevice(Map<String, String> p, String field) {
        if (blank(p.get("utoken"))) return status("-4", "not signed in");
        User u = user(p.get("utoken"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(plain(p.get("did")));
        if (d == null || d.owner != u.id) return status("-2", "no such device");
        if (field.equals("pwd")) d.pwd = p.get("pwd");
        else d.name = p.get("name");
        return status("0", null);
    }

    // ---- sharing ----

    private Reply share(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(p.get("did"));
        if (d == null || d.owner != u.id) return status("-2", "not the owner");
        User friend = findUser(p.get("toAccount"));
        if (friend == null) return status("-4", "no such user");
        if (friend == u) return status("-6", "cannot share to yourself");
        if (shareOf(d, friend.id) != null) return status("-7", "already shared");
        if (shares.stream().filter(s -> s.device == d).count() >= SHARE_LIMIT) return status("-8", "share limit reached");
        return json(map("status", "0", "data", newShare(d, friend.id, (int) parseLong(p.get("access"))).id));
    }

    private Reply shareList(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(p.get("did"));
        if (d == null || d.owner != u.id) return status("-2", "not the owner");
        List<Object> list = new ArrayList<>();
        for (Share s : shares) {
            if (s.device != d) continue;
            User f = userById(s.friend);
            list.add(map("id", s.friend, "sharedId", s.id, "phone", f == null ? null : f.phone,
                    "email", f == null ? null : f.email, "access", s.access));
        }
        return json(map("status", "0", "data", list));
    }

    private Reply editShare(Map<String, String> p, boolean remove) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(p.get("did"));
        Share s = null;
        for (Share x : shares) if (String.valueOf(x.id).equals(p.get("shareId"))) s = x;
        if (d == null || d.owner != u.id || s == null || s.device != d || !String.valueOf(s.friend).equals(p.get("friendId"))) {
            return status("-2", "no such share");
        }
        if (remove) shares.remove(s);
        else s.access = (int) parseLong(p.get("access"));
        return status("0", null);
    }

    private Reply getSign(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(p.get("did"));
        if (d == null || d.owner != u.id) return status("-2", "not the owner");
        return json(map("status", "0", "data", sign(p.get("did"), p.get("deviceId"), p.get("access"), p.get("time"), String.valueOf(u.id))));
    }

    private Reply shareByQrcode(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return status("-3", "token invalid");
        Device d = device(p.get("did"));
        String expected = sign(p.get("did"), p.get("deviceId"), p.get("access"), p.get("time"), p.get("masterId"));
        if (d == null || !expected.equals(p.get("sign")) || !String.valueOf(d.owner).equals(p.get("masterId"))
                || !String.valueOf(d.id).equals(p.get("deviceId")) || d.owner == u.id) {
            return status("-5", "qr code invalid");
        }
        long time = parseLong(p.get("time"));
        if (System.currentTimeMillis() - time > SIGN_LIFE || time <= d.signsExpired) return status("-6", "qr code expired");
        Share s = shareOf(d, u.id);
        if (s == null && shares.stream().filter(x -> x.device == d).count() >= SHARE_LIMIT) return status("-8", "share limit reached");
        if (s == null) s = newShare(d, u.id, (int) parseLong(p.get("access")));
        return json(map("status", "0", "data", s.id));
    }

    // ---- push mapping (mob style answers "200", the older style "0") ----

    private Reply pushSync(Map<String, String> p) {
        boolean mob = p.containsKey("userId");
        String key = pushKey(p);
        List<Object> data = new ArrayList<>();
        Matcher m = Pattern.compile("\"did\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(p.get("dids")));
        while (m.find()) data.add(map(m.group(1), mapping(m.group(1), key, mob).mid));
        return json(map("status", mob ? "200" : "0", "code", 0, "alias", mob ? alias(p) : null, "count", String.valueOf(data.size()), "data", data));
    }

    private Reply pushMapping(Map<String, String> p) {
        boolean mob = p.containsKey("userId");
        if (blank(p.get("did"))) return json(map("status", mob ? "10001" : "-1", "message", "did empty", "result", "did empty"));
        Mapping x = mapping(p.get("did"), pushKey(p), mob);
        return json(map("status", mob ? "200" : "0", "code", 0, "alias", mob ? alias(p) : null, "did", x.did, "mid", x.mid,
                "message", "success", "result", "success"));
    }

    private Reply pushUpdate(Map<String, String> p) {
        boolean mob = p.containsKey("userId");
        for (Mapping x : mappings) {
            if (x.mid.equals(p.get("mid"))) {
                x.enabled = "0".equals(p.get("state"));
                return json(map("status", mob ? "200" : "0", "code", 0, "message", "success"));
            }
        }
        return json(map("status", mob ? "10013" : "-2", "message", "mapping unknown", "error", "mapping unknown"));
    }

    private Reply pushUnmapping(Map<String, String> p) {
        String mid = p.get("mid"), did = p.get("did"), friend = p.get("friendId");
        List<Mapping> gone = new ArrayList<>();
        for (Mapping x : mappings) {
            if (mid != null ? x.mid.equals(mid) : did != null && x.did.equals(did)
                    && (friend == null || findUserByPushKey(x, friend))) gone.add(x);
        }
        mappings.removeAll(gone);
        // only the mob style unmaps by did or friend; by mid, the style the mid was issued in
        boolean mob = mid == null || Boolean.TRUE.equals(issued.get(mid));
        return json(map("status", mob ? "200" : "0", "code", 0, "result", "success", "mid", mid));
    }

    private boolean findUserByPushKey(Mapping x, String friend) {
        return x.pushKey.startsWith("user:" + friend + ":");
    }

    private String pushKey(Map<String, String> p) {
        String key = !blank(p.get("token")) ? p.get("token") : String.valueOf(p.get("imei"));
        return "user:" + p.getOrDefault("userId", "") + ":" + key;
    }

    private String alias(Map<String, String> p) {
        return "u" + p.get("userId");
    }

    private Mapping mapping(String did, String key, boolean mob) {
        for (Mapping x : mappings) if (x.did.equals(did) && x.pushKey.equals(key)) return x;
        Mapping x = new Mapping();
        x.mid = "m" + (nextId++);
        x.did = did;
        x.pushKey = key;
        x.mob = mob;
        mappings.add(x);
        issued.put(x.mid, mob);
        return x;
    }

    // ---- cloud ----

    private Reply cloudKeys(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return json(map("code", -3, "status", "-3", "error", "token invalid"));
        String access = "AK" + hex(8).toUpperCase(), secret = hex(20), token = hex(32);
        long expires = System.currentTimeMillis() + 3600 * 1000;
        store.issue(access, secret, token, expires);
        Map<String, Object> data = map("access", access, "secret", secret, "securitytoken", token,
                "expires_at", String.valueOf(expires), "nowUseBucketName", "bucket-" + u.id);
        return json(map("code", 0, "status", "0", "error", "get ast success", "data", data));
    }

    private Reply cloudSwitch(Map<String, String> p) {
        Device d = device(plain(p.get("did")));
        if (d == null || !String.valueOf(d.owner).equals(p.get("userId"))) return json(map("code", -1, "error", "no such device"));
        if (!"0".equals(d.suitState) && !"-4".equals(d.suitState)) return json(map("code", -2, "error", "no cloud plan"));
        d.recordSwitch = (int) parseLong(p.get("state"));
        return json(map("code", 0, "status", "0"));
    }

    private Reply shop(Map<String, String> p) {
        User u = user(p.get("token"));
        if (u == null) return page("Cloud storage", "<p>Please sign in again.</p>");
        String link = "/suit/pay?token=" + p.get("token") + "&did=" + java.net.URLEncoder.encode(String.valueOf(p.get("did")), StandardCharsets.UTF_8);
        return page("Cloud storage", "<ul><li><a href=\"" + link + "&plan=1\">7-day loop recording, 1 month</a></li>"
                + "<li><a href=\"" + link + "&plan=2\">30-day loop recording, 1 month</a></li></ul>");
    }

    private Reply pay(Map<String, String> p) {
        if (user(p.get("token")) == null) return page("Cloud storage", "<p>Please sign in again.</p>");
        String order = String.format("%020d", Math.abs(random.nextLong()) % 100000000000000000L);
        orders.add(order);
        // Alipay's H5 cashier and the app's WeChat bridge (webkit.wxPayNative): nothing here ever marks the order paid
        return page("Order " + order, "<p>Plan " + p.get("plan") + ": waiting for payment (out_trade_no=" + order + ").</p>"
                + "<p><a href=\"https://mclient.alipay.com/h5pay/cashier?out_trade_no=" + order + "\">Alipay</a></p>"
                + "<p><button onclick=\"webkit.wxPayNative('WECHAT_APP_ID','1900000109','wx" + order + "','" + hex(8) + "','"
                + System.currentTimeMillis() / 1000 + "','Sign=WXPay','" + sign(order) + "','" + order + "')\">WeChat Pay</button></p>");
    }

    /**
     * A day of a camera's cloud recordings, as it uploads them: for each clip start (HHmmss) three
     * 10 s MPEG-TS segments named event digit + HHmmss under did/owner/yyyyMM/dd/00|12/, and per
     * half its working playlist 000000.m3u8 or 120000.m3u8 (the app copies it to PLAY...m3u8 and
     * closes that copy), in every bucket its plan names.
     */
    private String recordDay(Device d, String date, String clips) {
        if (d.bucketName == null || date == null || !date.matches("\\d{8}") || blank(clips)) return "no plan, date or clips";
        byte[] ts = new byte[2 * 188];
        for (int i = 0; i < ts.length; i += 188) {
            Arrays.fill(ts, i + 4, i + 188, (byte) 0xFF);
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 2] = (byte) 0xFF;
            ts[i + 3] = 0x10;
        }
        Map<String, StringBuilder> playlists = new TreeMap<>();
        for (String bucket : CLOUD_BUCKETS) {
            if (!d.bucketName.contains(bucket)) continue;
            for (String clip : clips.split(",")) {
                int start = Integer.parseInt(clip.substring(0, 2)) * 3600 + Integer.parseInt(clip.substring(2, 4)) * 60 + Integer.parseInt(clip.substring(4, 6));
                String half = start < 12 * 3600 ? "00" : "12", folder = String.format("%s/%d/%s/%s/%s/", d.did, d.owner, date.substring(0, 6), date.substring(6), half);
                StringBuilder list = playlists.computeIfAbsent(bucket + " " + folder + half + "0000.m3u8",
                        k -> new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"));
                for (int t = start; t < start + 30; t += 10) {
                    String name = String.format("0%02d%02d%02d.ts", t / 3600, t / 60 % 60, t % 60);
                    store.put(bucket, folder + name, ts, "video/mp2t");
                    list.append("#EXTINF:10.000,\n").append(name).append('\n');
                }
            }
        }
        playlists.forEach((k, list) -> store.put(k.substring(0, k.indexOf(' ')), k.substring(k.indexOf(' ') + 1),
                list.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl"));
        return playlists.isEmpty() ? "no bucket in the plan" : "ok";
    }

    // ---- test control ----

    private Reply admin(String what, Map<String, String> p) {
        switch (what) {
            case "ping": return text("ok");
            case "reset": reset(); return text("ok");
            case "code": {
                for (int i = codes.size() - 1; i >= 0; i--) if (codes.get(i).account.equals(p.get("account"))) return text(codes.get(i).code);
                return new Reply(404, "text/plain", "");
            }
            case "expire": {
                Device d = device(p.get("did"));
                if (d != null) {
                    d.signsExpired = System.currentTimeMillis();
                    return text("ok");
                }
                User u = findUser(p.get("account"));
                if (u != null) for (Token t : tokens.values()) if (t.user == u.id) t.expires = 0;
                return text(u == null ? "no such account" : "ok");
            }
            case "force":
                force = (int) parseLong(p.get("ver"));
                minVersion = parseLong(p.get("min"));
                massage = p.get("massage");
                return text("ok");
            case "lists": return text(String.valueOf(lists.getOrDefault(p.get("token"), 0)));
            case "firmware": firmware.put(p.get("chip"), p.get("version")); return text("ok");
            case "changelog": changelogs.put(p.get("version"), p.get("details")); return text("ok");
            case "suit": {
                Device d = device(p.get("did"));
                if (d == null) return text("no such device");
                d.suitState = p.get("state");
                d.bucketName = p.get("bucket");
                return text("ok");
            }
            case "cloudday": {
                Device d = device(p.get("did"));
                return text(d == null ? "no such device" : recordDay(d, p.get("date"), p.get("clips")));
            }
            default: return new Reply(404, "text/plain", "");
        }
    }

    // ---- helpers ----

    private String newToken(User u) {
        Token t = new Token();
        t.user = u.id;
        t.expires = System.currentTimeMillis() + TOKEN_LIFE;
        String value = hex(16);
        tokens.put(value, t);
        return value;
    }

    private User user(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || t.expires < System.currentTimeMillis() ? null : userById(t.user);
    }

    private User userById(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    private User findUser(String account) {
        if (blank(account)) return null;
        for (User u : users) if (account.equals(u.phone) || account.equalsIgnoreCase(String.valueOf(u.email))) return u;
        return null;
    }

    private static String account(User u) {
        return u.phone != null ? u.phone : u.email;
    }

    private Map<String, Object> userData(User u) {
        Map<String, Object> data = map("id", String.valueOf(u.id), "pwd", u.pwd);
        if (u.phone != null) data.put("phone", u.phone);
        if (u.email != null) data.put("email", u.email);
        return data;
    }

    private Code code(String sid) {
        for (Code c : codes) if (c.sid.equals(sid)) return c;
        return null;
    }

    private Device device(String did) {
        for (Device d : devices) if (d.did.equalsIgnoreCase(String.valueOf(did))) return d;
        return null;
    }

    private Share shareOf(Device d, int friend) {
        for (Share s : shares) if (s.device == d && s.friend == friend) return s;
        return null;
    }

    private Share newShare(Device d, int friend, int access) {
        Share s = new Share();
        s.id = nextId++;
        s.device = d;
        s.friend = friend;
        s.access = access;
        shares.add(s);
        return s;
    }

    private String sign(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
            byte[] out = mac.doFinal(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : out) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean samePassword(String stored, String sent) {
        String a = plain(stored);
        return !a.isEmpty() && a.equals(plain(sent));
    }

    // The app's parameter cipher (AesCipher, secondary pair): AES/CBC/PKCS5Padding, Base64.
    private static final String KEY = "ac37ba7b5f9534820ba20e10b1b2ce7d", IV = "4ffc8668f86e36c50b7f5582758f1ef9";

    static String plain(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    static String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(unhex(KEY), "AES"), new IvParameterSpec(unhex(IV)));
        return c;
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("\\d{5,15}");
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static Reply status(String status, String error) {
        return json(map("status", status, "error", error));
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json", StubServer.json(body));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain", body);
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html", "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }
}
