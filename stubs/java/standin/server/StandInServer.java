/*
 * Stand-in for the app's backend server: every endpoint in HttpAddress (User2/*, Distinguish2/*,
 * System/VersionInfo), the analytics collector HttpPostEvent posts to (/event), and the downloads it
 * hands out by URL (uploaded photos, product pictures, the APK, the LanYa and Wifi firmware files).
 * Keeps real state in memory: sales users, SMS codes (printed to stdout instead of sent), devices,
 * customers, test results, doctor records. Answers in the app's HttpResult envelope.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

    /** The ten photo parts of a full-face test, in area order, RGB before PL. */
    static final String[] AREAS = {"forehead", "leftface", "rightface", "nose", "chin"};
    static final String[] AREA_NAMES = {"额头", "左脸", "右脸", "鼻头", "下巴"};

    private static final long CODE_LIFETIME = 10 * 60 * 1000L;

    private final int requestedPort;
    private HttpServer http;
    private ExecutorService pool;
    private final Gson gson = new Gson();
    private final Random random = new Random();

    private final Map<String, Sale> sales = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private volatile String lastSmsCode;
    private final Set<String> doctors = new HashSet<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Test> tests = new LinkedHashMap<>();
    private final List<DoctorRecord> doctorRecords = new ArrayList<>();
    private final List<JsonElement> events = new ArrayList<>();
    /** Everything served by GET, by path without the leading '/'. */
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1000;

    private int appCode = 200;
    private String appVerName = "1.0.0";
    private int appVerCode = 1;
    private String appDescription = "";
    private final VersionBF lanYa = new VersionBF("1.0.0", 0, 0, "");
    private final VersionBF wifi = new VersionBF("1.0.0", 0, 0, "");

    /** port 0 takes any free port. Phone numbers in the property standin.doctors (comma list) are doctors. */
    public StandInServer(int port) {
        requestedPort = port;
        for (String m : System.getProperty("standin.doctors", "").split(","))
            if (!m.trim().isEmpty()) doctors.add(m.trim());
        files.put("files/app.apk", zip("app", "stand-in app package " + appVerName));
        files.put("files/lanya.bin", firmwareBytes("ZHFB"));
        files.put("files/wifi.bin", firmwareBytes("ZHFC"));
        for (int i = 0; i < SkinAnalyzer.PRODUCTS.length; i++) files.put("product/" + i + ".png", SkinAnalyzer.productPng(i));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 8080);
        StandInServer server = new StandInServer(port);
        server.start();
        System.out.println("Stand-in server at " + server.getBaseUrl());
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ : the value for the zhihufu.http property; zhihufu.event is this + "event". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The code of the last GetVerificationCode, as "sent" by SMS. */
    public String getLastSmsCode() {
        return lastSmsCode;
    }

    /** Accounts of this phone number log in as doctors (IsDoctor = 1) from their next Verify on. */
    public synchronized void addDoctor(String mobile) {
        doctors.add(mobile);
    }

    /** Code 302/303 = optional app update, 304 = forced, anything else (200) = no update. */
    public synchronized void setAppVersion(int code, String verName, int verCode, String description, byte[] apk) {
        appCode = code;
        appVerName = verName;
        appVerCode = verCode;
        appDescription = description;
        if (apk != null) files.put("files/app.apk", apk);
    }

    /** Versions as M*10000+m*100+p; the device updates when its version is below prompt (forced below must). */
    public synchronized void setLanYaVersion(String verName, int must, int prompt, String description, byte[] firmware) {
        lanYa.set(verName, must, prompt, description);
        if (firmware != null) files.put("files/lanya.bin", firmware);
    }

    public synchronized void setWifiVersion(String verName, int must, int prompt, String description, byte[] firmware) {
        wifi.set(verName, must, prompt, description);
        if (firmware != null) files.put("files/wifi.bin", firmware);
    }

    /** The events posted to /event, one element per event object. */
    public synchronized List<JsonElement> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<DoctorRecord> getDoctorRecords() {
        return new ArrayList<>(doctorRecords);
    }

    /** One PutCJDistinguishResult upload. */
    public static final class DoctorRecord {
        public long SaleUserId;
        public int Sex, Age, SkinType;
        public int[][] data;
        /** Part name (forehead_rgb ...) to the URL where the photo is served. */
        public final Map<String, String> photos = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- state and wire objects

    private static final class Sale {
        long id;
        String mobile;
        String loginKey;
        final List<Device> devices = new ArrayList<>();
    }

    private static final class Device { String Name, Mac, Checkinteim; }

    private static final class Customer {
        transient long owner;
        String UserCode, Name, Remark, Mobile = "", Checkintime;
        int Sex, Age;
    }

    private static final class Test {
        long owner;
        int type;
        String userCode, time;
        final List<String> photos = new ArrayList<>();
        Detail detail;
    }

    /** MyDistinguishTestResult. */
    private static final class Detail {
        String Detection, UserCode, DistinguishId;
        SkinAnalyzer.Level[] DistinguishResultList;
        AreaData[] DistinguishDataList;
        Photo[] DistinguishPhotoList;
        Product[] RecommendProductList;
    }

    /** DistinguishDataList. */
    private static final class AreaData {
        String Position, Photo;
        SkinAnalyzer.Level White, Water, Pore, Oil, Elastic, Sensitive;
    }

    private static final class Photo { String Name, PhotoUrl; }

    private static final class Product { String Photo, Name, Info, TypeName; }

    private static final class Compare {
        int Type;
        String photo_rgb, photo_pl;
        SkinAnalyzer.Level[] LevelInfos;
    }

    private static final class VersionBF {
        String VerName, Url, Description;
        int MustUpdateVersion, PromptUpdateVersion;

        VersionBF(String verName, int must, int prompt, String description) {
            set(verName, must, prompt, description);
        }

        void set(String verName, int must, int prompt, String description) {
            VerName = verName;
            MustUpdateVersion = must;
            PromptUpdateVersion = prompt;
            Description = description;
        }
    }

    /** HttpResult. */
    private static final class Envelope {
        long T = System.currentTimeMillis();
        boolean Success;
        int Code;
        String Message, UserCode;
        long SaleUserId = -1;
        Object Data;
    }

    private static Envelope ok(String message, Object data) {
        Envelope e = new Envelope();
        e.Success = true;
        e.Code = 200;
        e.Message = message;
        e.Data = data;
        return e;
    }

    private static Envelope fail(String message) {
        Envelope e = new Envelope();
        e.Code = 400;
        e.Message = message;
        return e;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] b;
                synchronized (this) {
                    b = files.get(path);
                }
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(b), b);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("event")) {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    if (json.isJsonArray()) for (JsonElement e : json.getAsJsonArray()) events.add(e);
                    else events.add(json);
                }
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request q = new Request(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Envelope e;
            synchronized (this) {
                e = dispatch(path, q);
            }
            if (e == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
        } catch (Exception x) {
            Envelope e = fail("服务器错误: " + x);
            e.Code = 500;
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 255) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Form fields and file parts of a POST: x-www-form-urlencoded or multipart/form-data. */
    static final class Request {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(String contentType, byte[] body) throws IOException {
            String type = contentType == null ? "" : contentType;
            int b = type.indexOf("boundary=");
            if (type.toLowerCase().startsWith("multipart/") && b >= 0) parseMultipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim());
            else parseForm(new String(body, StandardCharsets.UTF_8));
        }

        private void parseForm(String s) throws IOException {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** Parts lie between "--boundary" lines; each has headers, an empty line and its bytes. */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
                String name = attribute(headers, "name");
                if (name != null) {
                    if (attribute(headers, "filename") != null) files.put(name, content);
                    else fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }

        private static String attribute(String headers, String key) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                for (String p : line.split(";")) {
                    p = p.trim();
                    if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] a, byte[] p, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
                for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
                return i;
            }
            return -1;
        }

        String s(String key) {
            String v = fields.get(key);
            return v == null ? null : v.trim();
        }

        boolean has(String key) {
            return s(key) != null && !s(key).isEmpty();
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** Everything but the login and the version check needs the session fields SaleUserId and LoginKey. */
    private Envelope dispatch(String path, Request q) {
        switch (path) {
            case "User2/GetVerificationCode":
                return sendCode(q);
            case "User2/Verify":
                return verify(q);
            case "System/VersionInfo":
                return versionInfo();
        }
        if (!path.startsWith("User2/") && !path.startsWith("Distinguish2/")) return null;
        Sale s = null;
        for (Sale x : sales.values()) if (String.valueOf(x.id).equals(q.s("SaleUserId"))) s = x;
        if (s == null || !s.loginKey.equals(q.s("LoginKey"))) {
            Envelope e = fail("登录已失效，请重新登录");
            e.Code = 401;
            return e;
        }
        Envelope e;
        switch (path) {
            case "User2/MyDeviceList": e = ok("获取成功", map("DeviceList", s.devices.toArray(new Device[0]))); break;
            case "User2/DeviceBind": e = bind(s, q); break;
            case "User2/RelieveBind": e = unbind(s, q); break;
            case "User2/MyUserList": e = userList(s, q); break;
            case "User2/DeleteUser": e = deleteUser(s, q); break;
            case "User2/UpdateUser": e = updateUser(s, q); break;
            case "Distinguish2/PutDistinguishResult": e = putResult(s, q); break;
            case "Distinguish2/SaveDistinguishResult": e = saveResult(s, q); break;
            case "Distinguish2/DistinguishHistory": e = history(s, q); break;
            case "Distinguish2/DistinguishDetail": e = detail(s, q); break;
            case "Distinguish2/DeleteDistinguishResult": e = deleteResult(s, q); break;
            case "Distinguish2/DistinguishCompare": e = compare(q); break;
            case "Distinguish2/PutCJDistinguishResult": e = doctorUpload(s, q); break;
            default: return null;
        }
        e.SaleUserId = s.id;
        return e;
    }

    private Envelope sendCode(Request q) {
        String mobile = q.s("Mobile");
        if (mobile == null || !mobile.matches("\\d{5,15}")) return fail("请输入正确的手机号");
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(q.i("nationCode", 86) + " " + mobile, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFETIME)});
        lastSmsCode = code;
        System.out.println("SMS to +" + q.i("nationCode", 86) + " " + mobile + ": code " + code);
        return ok("验证码已发送", null);
    }

    /** A right code logs in (creating the account on first login) and starts a new session key. */
    private Envelope verify(Request q) {
        String key = q.i("nationCode", 86) + " " + q.s("Mobile");
        String[] code = smsCodes.get(key);
        if (code == null || Long.parseLong(code[1]) < System.currentTimeMillis() || !code[0].equals(q.s("Code")))
            return fail("验证码错误或已过期");
        smsCodes.remove(key);
        Sale s = sales.get(key);
        if (s == null) {
            s = new Sale();
            s.id = nextId++;
            s.mobile = q.s("Mobile");
            sales.put(key, s);
        }
        s.loginKey = UUID.randomUUID().toString().replace("-", "");
        Envelope e = ok("登录成功", map("IsDoctor", doctors.contains(s.mobile) ? 1 : 0, "LoginKey", s.loginKey));
        e.SaleUserId = s.id;
        return e;
    }

    /** The newest bound device comes first (the app takes the first). A device has one owner. */
    private Envelope bind(Sale s, Request q) {
        if (!q.has("Mac") || !q.has("Name")) return fail("设备信息不完整");
        for (Sale other : sales.values())
            if (other != s && find(other.devices, q.s("Mac")) != null) return fail("该设备已被其他账号绑定");
        s.devices.remove(find(s.devices, q.s("Mac")));
        Device d = new Device();
        d.Name = q.s("Name");
        d.Mac = q.s("Mac");
        d.Checkinteim = now();
        s.devices.add(0, d);
        return ok("绑定成功", null);
    }

    private Envelope unbind(Sale s, Request q) {
        Device d = find(s.devices, q.s("Mac"));
        if (d == null) return fail("未绑定该设备");
        s.devices.remove(d);
        return ok("解绑成功", null);
    }

    private static Device find(List<Device> devices, String mac) {
        for (Device d : devices) if (d.Mac.equals(mac)) return d;
        return null;
    }

    /** Newest customer first; KeyWord matches part of the name. */
    private Envelope userList(Sale s, Request q) {
        String word = q.has("KeyWord") ? q.s("KeyWord").toLowerCase() : "";
        List<Customer> all = new ArrayList<>();
        for (Customer c : customers.values())
            if (c.owner == s.id && c.Name.toLowerCase().contains(word)) all.add(c);
        Collections.reverse(all);
        List<Customer> page = page(all, q);
        return ok("获取成功", map("TotalCount", all.size(), "UserList", page.toArray(new Customer[0])));
    }

    private static <T> List<T> page(List<T> all, Request q) {
        int size = Math.max(1, q.i("PageSize", 30));
        int from = Math.min(all.size(), (Math.max(1, q.i("PageIndex", 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private Customer customer(Sale s, String code) {
        Customer c = customers.get(code);
        return c != null && c.owner == s.id ? c : null;
    }

    private Test test(Sale s, String id) {
        Test t = tests.get(id);
        return t != null && t.owner == s.id ? t : null;
    }

    private Envelope deleteUser(Sale s, Request q) {
        Customer c = customer(s, q.s("UserCode"));
        if (c == null) return fail("客户不存在");
        customers.remove(c.UserCode);
        for (Iterator<Test> it = tests.values().iterator(); it.hasNext(); ) {
            Test t = it.next();
            if (c.UserCode.equals(t.userCode)) {
                dropPhotos(t);
                it.remove();
            }
        }
        return ok("删除成功", null);
    }

    private Envelope updateUser(Sale s, Request q) {
        Customer c = customer(s, q.s("UserCode"));
        if (c == null) return fail("客户不存在");
        if (!q.has("Name")) return fail("请输入客户姓名");
        c.Name = q.s("Name");
        c.Sex = q.i("Sex", c.Sex);
        c.Age = q.i("Age", c.Age);
        c.Remark = q.has("Remark") ? q.s("Remark") : "";
        return ok("修改成功", null);
    }

    /** Type 1: the ten area photos (areas without both photos are left out); Type 2: rgb + pl. */
    private Envelope putResult(Sale s, Request q) {
        int type = q.i("Type", 0);
        Test t = new Test();
        t.owner = s.id;
        t.type = type;
        t.time = now();
        Detail d = new Detail();
        d.DistinguishId = "D" + nextId++;
        List<double[]> scores = new ArrayList<>();
        List<AreaData> areas = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        if (type == 2) {
            if (!q.files.containsKey("rgb") || !q.files.containsKey("pl")) return fail("缺少检测照片");
            scores.add(SkinAnalyzer.scores(q.files.get("rgb"), q.files.get("pl")));
            photos.add(photo(t, "rgb", q.files.get("rgb")));
            photos.add(photo(t, "pl", q.files.get("pl")));
        } else if (type == 1) {
            for (int i = 0; i < AREAS.length; i++) {
                byte[] rgb = q.files.get(AREAS[i] + "_rgb"), pl = q.files.get(AREAS[i] + "_pl");
                if (rgb == null || pl == null) continue;
                double[] sc = SkinAnalyzer.scores(rgb, pl);
                scores.add(sc);
                Photo p = photo(t, AREAS[i] + "_rgb", rgb);
                photos.add(p);
                photos.add(photo(t, AREAS[i] + "_pl", pl));
                SkinAnalyzer.Level[] l = SkinAnalyzer.levels(sc);
                AreaData a = new AreaData();
                a.Position = AREA_NAMES[i];
                a.Photo = p.PhotoUrl;
                a.Water = l[0]; a.Oil = l[1]; a.Sensitive = l[2]; a.Pore = l[3]; a.White = l[4]; a.Elastic = l[5];
                areas.add(a);
            }
            if (areas.isEmpty()) return fail("缺少检测照片");
        } else {
            return fail("检测类型错误");
        }
        d.DistinguishResultList = SkinAnalyzer.levels(SkinAnalyzer.mean(scores));
        d.Detection = SkinAnalyzer.detection(d.DistinguishResultList);
        d.DistinguishDataList = areas.toArray(new AreaData[0]);
        d.DistinguishPhotoList = photos.toArray(new Photo[0]);
        List<Product> products = new ArrayList<>();
        for (int i : SkinAnalyzer.recommend(d.DistinguishResultList)) {
            Product p = new Product();
            p.Photo = getBaseUrl() + "product/" + i + ".png";
            p.Name = SkinAnalyzer.PRODUCTS[i][1];
            p.Info = SkinAnalyzer.PRODUCTS[i][2];
            p.TypeName = SkinAnalyzer.PRODUCTS[i][3];
            products.add(p);
        }
        d.RecommendProductList = products.toArray(new Product[0]);
        t.detail = d;
        tests.put(d.DistinguishId, t);
        return ok("检测完成", d);
    }

    /** Stores a photo under a new path and returns it with its URL. */
    private Photo photo(Test t, String name, byte[] bytes) {
        String type = contentType(bytes);
        String path = "photo/" + nextId++ + (type.endsWith("png") ? ".png" : type.endsWith("jpeg") ? ".jpg" : ".bin");
        files.put(path, bytes);
        if (t != null) t.photos.add(path);
        Photo p = new Photo();
        p.Name = name;
        p.PhotoUrl = getBaseUrl() + path;
        return p;
    }

    private void dropPhotos(Test t) {
        for (String path : t.photos) files.remove(path);
    }

    /** With UserCode: attach to that customer and update its Sex and Age; without: a new customer. */
    private Envelope saveResult(Sale s, Request q) {
        Test t = null;
        if (q.has("DistinguishId")) {
            t = test(s, q.s("DistinguishId"));
            if (t == null) return fail("检测结果不存在");
            if (t.userCode != null) return fail("该检测结果已保存");
        }
        Customer c;
        if (q.has("UserCode")) {
            c = customer(s, q.s("UserCode"));
            if (c == null) return fail("客户不存在");
            c.Sex = q.i("Sex", c.Sex);
            c.Age = q.i("Age", c.Age);
        } else {
            if (!q.has("Name")) return fail("请输入客户姓名");
            c = new Customer();
            c.owner = s.id;
            c.UserCode = "U" + nextId++;
            c.Name = q.s("Name");
            c.Sex = q.i("Sex", 1);
            c.Age = q.i("Age", 1990);
            c.Remark = q.has("Remark") ? q.s("Remark") : "";
            c.Checkintime = now();
            customers.put(c.UserCode, c);
        }
        if (t != null) {
            t.userCode = c.UserCode;
            t.detail.UserCode = c.UserCode;
        }
        Envelope e = ok("保存成功", null);
        e.UserCode = c.UserCode;
        return e;
    }

    /** A customer's results of one Type, newest first. */
    private Envelope history(Sale s, Request q) {
        Customer c = customer(s, q.s("UserCode"));
        if (c == null) return fail("客户不存在");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Test t : tests.values())
            if (c.UserCode.equals(t.userCode) && t.type == q.i("Type", 1))
                all.add(map("DistinguishId", t.detail.DistinguishId, "Checkintime", t.time));
        Collections.reverse(all);
        return ok("获取成功", map("TotalCount", all.size(), "DistinguishList", page(all, q).toArray()));
    }

    private Envelope detail(Sale s, Request q) {
        Test t = test(s, q.s("DistinguishId"));
        return t == null ? fail("检测结果不存在") : ok("获取成功", t.detail);
    }

    private Envelope deleteResult(Sale s, Request q) {
        Test t = test(s, q.s("DistinguishId"));
        if (t == null) return fail("检测结果不存在");
        tests.remove(q.s("DistinguishId"));
        dropPhotos(t);
        return ok("删除成功", null);
    }

    /** Before (hlq, Type 1) and after (hlh, Type 2), each with the six levels in Dimension order. */
    private Envelope compare(Request q) {
        String[] keys = {"rgb_hlq", "pl_hlq", "rgb_hlh", "pl_hlh"};
        for (String k : keys) if (!q.files.containsKey(k)) return fail("缺少对比照片");
        Compare[] r = new Compare[2];
        for (int i = 0; i < 2; i++) {
            byte[] rgb = q.files.get(keys[i * 2]), pl = q.files.get(keys[i * 2 + 1]);
            r[i] = new Compare();
            r[i].Type = i + 1;
            r[i].photo_rgb = photo(null, keys[i * 2], rgb).PhotoUrl;
            r[i].photo_pl = photo(null, keys[i * 2 + 1], pl).PhotoUrl;
            r[i].LevelInfos = SkinAnalyzer.levels(SkinAnalyzer.scores(rgb, pl));
        }
        return ok("对比完成", r);
    }

    /** A doctor's own grading: data is int[6][5] (water, oil, sensitive, pore, white, elastic × 5 areas). */
    private Envelope doctorUpload(Sale s, Request q) {
        if (!doctors.contains(s.mobile)) return fail("仅医生账号可以上传");
        int[][] data;
        try {
            data = gson.fromJson(q.s("data"), int[][].class);
        } catch (RuntimeException e) {
            data = null;
        }
        boolean valid = data != null && data.length == 6;
        for (int i = 0; valid && i < 6; i++) {
            valid = data[i] != null && data[i].length == 5;
            for (int j = 0; valid && j < 5; j++) valid = data[i][j] >= 0;
        }
        if (!valid) return fail("检测数值不完整");
        DoctorRecord r = new DoctorRecord();
        r.SaleUserId = s.id;
        r.Sex = q.i("Sex", 0);
        r.Age = q.i("Age", 0);
        r.SkinType = q.i("SkinType", -1);
        r.data = data;
        for (String area : AREAS)
            for (String light : new String[]{"_rgb", "_pl"})
                if (q.files.containsKey(area + light)) r.photos.put(area + light, photo(null, area + light, q.files.get(area + light)).PhotoUrl);
        doctorRecords.add(r);
        return ok("上传成功", null);
    }

    private Envelope versionInfo() {
        lanYa.Url = getBaseUrl() + "files/lanya.bin";
        wifi.Url = getBaseUrl() + "files/wifi.bin";
        boolean update = appCode == 302 || appCode == 303 || appCode == 304;
        Envelope e = ok(update ? "发现新版本" : "已是最新版本", map("VerName", appVerName, "VerCode", appVerCode,
                "Url", getBaseUrl() + "files/app.apk", "Description", appDescription, "LanYa", lanYa, "Wifi", wifi));
        e.Code = appCode;
        return e;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Default firmware until a test sets its own: magic ("ZHFB" BLE chip, "ZHFC" core), version 1.0.0, image. */
    private static byte[] firmwareBytes(String magic) {
        byte[] b = new byte[4096];
        for (int i = 7; i < b.length; i++) b[i] = (byte) (i * 31 + magic.hashCode());
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        b[4] = 1;
        return b;
    }

    /** A small zip (the shape of an APK) holding one text entry. */
    private static byte[] zip(String entry, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry + ".txt"));
            z.write(text.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
