/*
 * Stand-in for the app's server (the HTTP API that VideoApi calls), for runs and tests.
 * A small working replacement on com.sun.net.httpserver at 127.0.0.1 on a free port. It keeps its
 * data in memory, seeded from seed.json beside this file ("{base}" there becomes getBaseUrl()), and
 * answers each path from the request and that data. Replies are Result JSON: errcode 0 with
 * errmsg and result, or a non-zero errcode with the errmsg the app shows. Paging replies are Page
 * JSON {content, totalPages, number}. The login token comes from the header "token", else from the
 * form or query field "token". Verification codes are "sent" by logging and keeping them.
 * Use: VideoServer server = VideoServer.start();
 *      System.setProperty("video.api.url", server.getBaseUrl()); ... server.stop();
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class VideoServer implements HttpHandler {

    private final HttpServer http;
    private final String baseUrl;
    private final JsonObject db;
    private final JsonArray users, videos, doctors, channels, comments, regions, departments, hospitals;
    private final Map<String, Long> tokens = new HashMap<>();       // token -> user id
    private final Map<String, String> codes = new HashMap<>();      // mobile -> last code sent
    private final Map<String, String> resetCodes = new HashMap<>(); // code from /u/gpc -> mobile
    private final Map<String, byte[]> files = new HashMap<>();      // uploaded avatars by path
    private final Random random = new Random();
    private long nextId = 1000;
    private String okMsg;

    private VideoServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        InputStream in = VideoServer.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream("stubs/server/server/seed.json");
        db = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl)).getAsJsonObject();
        in.close();
        users = db.getAsJsonArray("users");
        videos = db.getAsJsonArray("videos");
        doctors = db.getAsJsonArray("doctors");
        channels = db.getAsJsonArray("channels");
        comments = db.getAsJsonArray("comments");
        regions = db.getAsJsonArray("regions");
        departments = db.getAsJsonArray("departments");
        hospitals = db.getAsJsonArray("hospitals");
        http.createContext("/", this);
    }

    public static VideoServer start() throws IOException {
        VideoServer server = new VideoServer();
        server.http.start();
        log("started at " + server.baseUrl);
        return server;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code "sent" to this mobile by SMS or voice and not used yet, or null. */
    public synchronized String getLastCode(String mobile) {
        return codes.get(mobile);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> q = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        if (!type.startsWith("multipart/")) parse(new String(body, StandardCharsets.UTF_8), q);
        String token = ex.getRequestHeaders().getFirst("token");
        if (token == null || token.isEmpty()) token = q.get("token");
        byte[] out;
        String mime = "application/json;charset=utf-8";
        if (path.startsWith("/media/") || path.startsWith("/o/download/") || path.startsWith("/o/file/")) {
            out = file(path);
            mime = path.endsWith(".png") ? "image/png" : "application/octet-stream";
        } else {
            out = reply(path, q, token, body, type).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    private JsonObject reply(String path, Map<String, String> q, String token, byte[] body, String type) {
        JsonObject r = new JsonObject();
        okMsg = "";
        try {
            Long uid = token == null ? null : tokens.get(token);
            JsonElement result = api(path, q, uid == null ? null : find(users, "id", uid), token, body, type);
            r.addProperty("errcode", 0);
            r.addProperty("errmsg", okMsg);
            r.add("result", result);
            // the upload's UploadFileResult is also readable from the top level
            if (path.equals("/o/upi")) r.add("url", result.getAsJsonObject().get("url"));
        } catch (Err e) {
            r.addProperty("errcode", e.code);
            r.addProperty("errmsg", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.addProperty("errcode", 500);
            r.addProperty("errmsg", "服务器错误");
        }
        log(path + " " + q + " -> " + r.get("errcode") + " " + r.get("errmsg"));
        return r;
    }

    private JsonElement api(String path, Map<String, String> q, JsonObject me, String token, byte[] body, String type) {
        switch (path) {
            case "/u/cm": {
                if (byKey("mobile", need(q, "mobile", "请输入手机号")) != null) throw err("该手机号已注册");
                okMsg = "该手机号可以注册";
                return null;
            }
            case "/u/srmc":
            case "/u/sv":
            case "/u/srpmc":
            case "/u/supmc": {
                String mobile = need(q, "mobile", "请输入手机号");
                if (!mobile.matches("1\\d{10}")) throw err("手机号格式不正确");
                boolean register = path.equals("/u/srmc") || path.equals("/u/sv");
                if (register == (byKey("mobile", mobile) != null)) throw err(register ? "该手机号已注册" : "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                log((path.equals("/u/sv") ? "语音" : "短信") + "验证码 " + mobile + ": " + code);
                okMsg = "验证码已发送";
                return null;
            }
            case "/u/rd": {
                String mobile = need(q, "mobile", "请输入手机号");
                if (byKey("mobile", mobile) != null) throw err("该手机号已注册");
                String passwd = password(q);
                checkCode(mobile, q.get("captcha"));
                JsonObject u = newUser("mobile", mobile, "用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
                u.addProperty("passwd", passwd);
                u.addProperty("regSystemName", q.get("regSystemName"));
                for (JsonElement e : db.getAsJsonArray("defaultChannels")) addChannel(u, e.getAsLong(), arr(u, "myChannels").size());
                okMsg = "注册成功";
                return null;
            }
            case "/u/rpa":
            case "/u/gpc": {
                String mobile = need(q, "mobile", "请输入手机号");
                JsonObject u = byKey("mobile", mobile);
                if (u == null) throw err("该手机号未注册");
                String passwd = path.equals("/u/rpa") ? password(q) : null;
                checkCode(mobile, q.get("captcha"));
                if (passwd != null) {
                    setPassword(u, passwd);
                    okMsg = "密码重置成功";
                    return null;
                }
                String code = UUID.randomUUID().toString();
                resetCodes.put(code, mobile);
                JsonObject r = new JsonObject();
                r.addProperty("code", code);
                r.addProperty("mobile", mobile);
                return r;
            }
            case "/u/rp": {
                String passwd = password(q);
                String mobile = resetCodes.remove(q.get("code"));
                if (mobile == null) throw err("验证已失效，请重新获取验证码");
                setPassword(byKey("mobile", mobile), passwd);
                okMsg = "密码重置成功";
                return null;
            }
            case "/u/uup": {
                JsonObject u = mine(q, me);
                String passwd = password(q);
                checkCode(str(u, "mobile"), q.get("captcha"));
                setPassword(u, passwd);
                okMsg = "修改密码成功";
                return null;
            }
            case "/u/lu": {
                JsonObject u = byKey("mobile", need(q, "mobile", "请输入手机号"));
                if (u == null) throw err("该手机号未注册");
                if (!str(u, "passwd").equals(q.get("passwd"))) throw err("密码错误");
                JsonObject r = new JsonObject();
                r.addProperty("token", login(u));
                r.addProperty("id", id(u));
                return r;
            }
            case "/u/wxlogin": {
                String unionId = need(q, "unionId", "微信授权失败");
                JsonObject u = byKey("unionId", unionId);
                if (u == null) {
                    u = newUser("unionId", unionId, "微信用户" + unionId.substring(Math.max(0, unionId.length() - 4)));
                    u.addProperty("firstLogin", true);
                }
                JsonObject r = userInfo(u, login(u));
                u.addProperty("firstLogin", false);
                return r;
            }
            case "/u/lpodi":
                return userInfo(mine(q, me), token);
            case "/u/updateVideoUserName": {
                mine(q, me).addProperty("nickname", need(q, "name", "昵称不能为空"));
                okMsg = "昵称修改成功";
                return null;
            }
            case "/u/upi": {
                mine(q, me).addProperty("portraitUrl", need(q, "userHead", "头像地址为空"));
                okMsg = "头像修改成功";
                return null;
            }
            case "/o/upi": {
                byte[] img = body;
                if (type.startsWith("multipart/")) {
                    String s = new String(body, StandardCharsets.ISO_8859_1);
                    int at = s.indexOf("filename=");
                    if (at < 0) throw err("请选择图片");
                    int start = s.indexOf("\r\n\r\n", at) + 4;
                    img = Arrays.copyOfRange(body, start, s.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start));
                }
                if (img.length == 0) throw err("请选择图片");
                String name = "/o/file/" + (nextId++) + ".png";
                files.put(name, img);
                JsonObject r = new JsonObject();
                r.addProperty("url", baseUrl + name);
                return r;
            }
            case "/u/wfb": {
                JsonObject f = new JsonObject();
                f.addProperty("content", need(q, "content", "请输入反馈内容"));
                f.addProperty("userId", me == null ? 0 : id(me));
                f.addProperty("time", now());
                arr(db, "feedback").add(f);
                log("意见反馈 " + f);
                okMsg = "感谢您的反馈";
                return null;
            }
            case "/o/gcm":
                return db.get("contact");
            case "/o/guv":
                return db.get("version");
            case "/o/labp": {
                long pid = lng(q, "pid", 0);
                JsonObject r = new JsonObject(), parent = find(regions, "id", pid);
                r.addProperty("area", parent == null ? "" : str(parent, "name"));
                r.add("areas", children(regions, pid));
                return r;
            }
            case "/o/ldbp":
                return page(objects(children(departments, lng(q, "pid", 0))), q);
            case "/o/sh": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject h : objects(hospitals)) if (str(h, "name").contains(q.getOrDefault("serchParams", "").trim())) list.add(h);
                return page(list, q);
            }
            case "/live/isOpen":
                return db.getAsJsonObject("live").get("open");
            case "/live/getLive": {
                if (!db.getAsJsonObject("live").get("open").getAsBoolean()) throw err("直播已结束");
                return db.getAsJsonObject("live");
            }
            case "/video/lmc": {
                List<JsonObject> list = new ArrayList<>();
                if (me == null) {
                    // not logged in: the default channels, with no record id yet
                    for (JsonElement e : db.getAsJsonArray("defaultChannels")) {
                        JsonObject rec = new JsonObject();
                        rec.addProperty("id", 0);
                        rec.addProperty("channerId", e.getAsLong());
                        rec.addProperty("sortIndex", list.size());
                        list.add(channelJson(rec));
                    }
                } else {
                    for (JsonObject rec : objects(arr(me, "myChannels"))) list.add(channelJson(rec));
                }
                return array(sorted(list, "sortIndex", 1));
            }
            case "/video/umcs": {
                JsonObject u = mine(q, me);
                JsonArray list = arr(u, "myChannels");
                // id 0 adds a new record of channerId; sortIndex -1 removes the record; others get the new order
                for (JsonElement e : JsonParser.parseString(need(q, "myChannels", "频道数据为空")).getAsJsonArray()) {
                    JsonObject m = e.getAsJsonObject();
                    int sort = (int) num(m, "sortIndex");
                    JsonObject rec = num(m, "id") != 0 ? find(list, "id", num(m, "id")) : addChannel(u, num(m, "channerId"), sort);
                    if (rec == null) continue;
                    if (sort < 0) list.remove(rec);
                    else rec.addProperty("sortIndex", sort);
                }
                okMsg = "保存成功";
                return null;
            }
            case "/video/scbg": {
                JsonArray list = new JsonArray();
                for (JsonObject c : objects(channels)) if (arr(c, "types").contains(new JsonPrimitive(lng(q, "groupId", 1)))) list.add(c);
                return list;
            }
            case "/video/lvbc":
                return videoPage(q, me, "", lng(q, "channelId", 0));
            case "/video/SearchVideoList": {
                String search = q.getOrDefault("search", "").trim();
                if (!search.isEmpty()) countWord(search);
                return videoPage(q, me, search, lng(q, "searchChannelId1", 0), lng(q, "searchChannelId2", 0));
            }
            case "/video/search": {
                String search = q.getOrDefault("search", "").trim();
                JsonArray list = new JsonArray();
                for (JsonObject v : objects(videos)) {
                    JsonElement name = v.get("voideName");
                    if (!search.isEmpty() && name.getAsString().contains(search) && !list.contains(name) && list.size() < 10) list.add(name);
                }
                return list;
            }
            case "/video/hotserchKey": {
                List<JsonObject> list = sorted(objects(db.getAsJsonArray("hotWords")), "count", -1);
                return array(list.subList(0, Math.min(10, list.size())));
            }
            case "/video/serchDoctor": {
                long addressId = lng(q, "addressId", 0), deptId = lng(q, "deptId", 0);
                String search = q.getOrDefault("serch", "").trim();
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject d : objects(doctors)) {
                    JsonObject x = expert(d, me), dept = find(departments, "id", num(d, "deptId"));
                    if (deptId > 0 && id(dept) != deptId && num(dept, "parentId") != deptId) continue;
                    if (addressId > 0 && !inRegion(num(find(hospitals, "id", num(d, "hospitalId")), "regionId"), addressId)) continue;
                    if (!(str(x, "name") + "|" + str(x, "hospitalName") + "|" + str(x, "departmentName") + "|" + str(x, "special")).contains(search)) continue;
                    list.add(x);
                }
                // shortIndex: 0 as stored, 1 fans, 2 likes, 3 plays, 4 videos (most first)
                String[] keys = {null, "followCount", "likesCount", "playCount", "videoCount"};
                int sort = (int) lng(q, "shortIndex", 0);
                if (sort > 0 && sort < keys.length) sorted(list, keys[sort], -1);
                return page(list, q);
            }
            case "/video/lvfbu": {
                JsonArray list = new JsonArray();
                for (JsonElement e : arr(mine(q, me), "follows")) list.add(expert(doctor(e.getAsLong()), me));
                return list;
            }
            case "/video/ldi": {
                JsonObject d = doctor(lng(q, "userId", 0)), r = new JsonObject();
                r.add("doctor", doctorJson(d));
                copy(expert(d, me), r, "followCount", "likesCount", "orFollow");
                JsonArray list = new JsonArray();
                for (JsonObject v : objects(videos)) if (num(v, "doctorId") == id(d)) list.add(videoJson(v, me));
                r.add("voide", list);
                return r;
            }
            case "/video/lvd": {
                JsonObject v = video(q), r = new JsonObject();
                v.addProperty("palyCount", num(v, "palyCount") + 1);
                if (me != null) obj(me, "readSeq").addProperty(String.valueOf(id(v)), comments.size());
                JsonObject bean = videoJson(v, me);
                for (int i = 0; i < arr(v, "channels").size(); i++) bean.add("channer" + i, arr(v, "channels").get(i));
                r.add("video", bean);
                r.add("likesCount", v.get("likeCount"));
                r.add("playrCount", v.get("palyCount"));
                r.add("doctor", doctorJson(doctor(num(v, "doctorId"))));
                r.addProperty("orFollow", follows(me, num(v, "doctorId")));
                return r;
            }
            case "/video/lvcm": {
                long videoId = id(video(q));
                JsonArray list = new JsonArray();
                for (int i = comments.size() - 1; i >= 0; i--) {
                    JsonObject c = comments.get(i).getAsJsonObject(), o = new JsonObject();
                    if (num(c, "videoId") != videoId) continue;
                    JsonObject who = find(users, "id", num(c, "userId"));
                    if (who == null) who = doctor(num(c, "userId"));
                    o.addProperty("name", str(who, who.has("nickname") ? "nickname" : "name"));
                    o.addProperty("headImg", str(who, "portraitUrl"));
                    copy(c, o, "time", "content");
                    list.add(o);
                }
                return list;
            }
            case "/video/ev": {
                JsonObject u = mine(q, me), c = new JsonObject();
                c.addProperty("videoId", id(video(q)));
                c.addProperty("userId", id(u));
                c.addProperty("content", need(q, "content", "请输入评论内容"));
                c.addProperty("time", now());
                comments.add(c);
                okMsg = "评论成功";
                return null;
            }
            case "/video/vl": {
                JsonArray likes = arr(mine(q, me), "likes");
                JsonObject v = video(q);
                if (likes.contains(new JsonPrimitive(id(v)))) throw err("您已经点过赞了");
                likes.add(id(v));
                v.addProperty("likeCount", num(v, "likeCount") + 1);
                okMsg = "点赞成功";
                return null;
            }
            case "/video/fd":
            case "/video/dfd": {
                JsonArray follows = arr(mine(q, me), "follows");
                JsonPrimitive d = new JsonPrimitive(id(doctor(lng(q, "voideUserId", 0))));
                boolean follow = path.equals("/video/fd");
                if (follows.contains(d) == follow) throw err(follow ? "您已关注该专家" : "您尚未关注该专家");
                if (follow) follows.add(d);
                else follows.remove(d);
                okMsg = follow ? "关注成功" : "已取消关注";
                return null;
            }
            case "/video/loadMessage": {
                // one entry per video the user commented on: onRead counts others' comments that
                // came after the user's and after the user last opened the video
                JsonObject u = mine(q, me);
                JsonArray list = new JsonArray();
                for (JsonObject v : objects(videos)) {
                    String key = String.valueOf(id(v));
                    int cleared = (int) num(obj(u, "clearSeq"), key), read = Math.max(cleared, (int) num(obj(u, "readSeq"), key));
                    int first = 0, unread = 0;
                    for (int i = cleared; i < comments.size(); i++) {
                        JsonObject c = comments.get(i).getAsJsonObject();
                        if (num(c, "videoId") != id(v)) continue;
                        if (num(c, "userId") == id(u)) {
                            if (first == 0) first = i + 1;
                        } else if (first > 0 && i + 1 > read) {
                            unread++;
                        }
                    }
                    if (first == 0) continue;
                    JsonObject o = videoJson(v, u);
                    o.add("name", o.get("doctorName"));
                    o.add("user_id", o.get("uploadUserId"));
                    o.addProperty("onRead", unread);
                    list.add(o);
                }
                return list;
            }
            case "/video/readMessage": {
                JsonObject u = mine(q, me);
                for (String s : need(q, "id", "请选择需要删除的评论").split(",")) {
                    if (!s.trim().isEmpty()) obj(u, "clearSeq").addProperty(s.trim(), comments.size());
                }
                okMsg = "删除成功";
                return null;
            }
            case "/video/upv": {
                JsonObject u = mine(q, me), v = video(q);
                JsonArray records = arr(u, "records");
                JsonObject rec = find(records, "id", id(v));
                if (rec == null) {
                    rec = new JsonObject();
                    rec.addProperty("id", id(v));
                    rec.addProperty("userId", id(u));
                    rec.addProperty("createTime", now());
                }
                records.remove(rec);
                records.add(rec);
                rec.addProperty("playTime", lng(q, "playTime", 0));
                rec.addProperty("complete", lng(q, "complete", 0));
                rec.addProperty("lastPlaytime", now());
                JsonObject r = new JsonObject();
                r.add(String.valueOf(id(v)), rec.get("lastPlaytime"));
                return r;
            }
            case "/video/lup": {
                JsonArray records = arr(mine(q, me), "records"), list = new JsonArray();
                for (int i = records.size() - 1; i >= 0; i--) {
                    JsonObject rec = records.get(i).getAsJsonObject(), o = videoJson(find(videos, "id", id(rec)), me);
                    copy(rec, o, "userId", "playTime", "complete", "lastPlaytime", "createTime");
                    o.add("name", o.get("doctorName"));
                    list.add(o);
                }
                return list;
            }
            case "/video/dup": {
                JsonArray records = arr(mine(q, me), "records");
                for (String s : need(q, "id", "请选择需要删除的视频").split(",")) {
                    if (!s.trim().isEmpty()) records.remove(find(records, "id", Long.parseLong(s.trim())));
                }
                okMsg = "删除成功";
                return null;
            }
            default:
                throw new Err(404, "接口不存在");
        }
    }

    private JsonObject videoJson(JsonObject v, JsonObject me) {
        JsonObject d = doctor(num(v, "doctorId")), o = v.deepCopy(), info = new JsonObject();
        o.add("voideUrl", v.get("sdvoideUrl"));
        o.addProperty("uploadUserId", id(d));
        o.addProperty("doctorName", str(d, "name"));
        int count = 0;
        for (JsonObject c : objects(comments)) if (num(c, "videoId") == id(v)) count++;
        o.addProperty("commentCount", count);
        JsonObject rec = me == null ? null : find(arr(me, "records"), "id", id(v));
        if (rec != null && num(rec, "complete") != 1) o.addProperty("timeNow", num(rec, "playTime") * 1000);
        info.add("doctor", doctorJson(d));
        info.add("playrCount", v.get("palyCount"));
        info.add("likesCount", v.get("likeCount"));
        info.addProperty("followCount", fans(id(d)));
        info.addProperty("orFollow", follows(me, id(d)));
        info.addProperty("commentCount", count);
        o.add("doctor", info);
        return o;
    }

    private JsonObject videoPage(Map<String, String> q, JsonObject me, String search, long... channelIds) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : objects(videos)) {
            JsonObject o = videoJson(v, me);
            boolean match = (str(v, "voideName") + "|" + str(v, "keyWord") + "|" + str(o, "doctorName")).contains(search);
            for (long c : channelIds) match &= c <= 0 || arr(v, "channels").contains(new JsonPrimitive(c));
            if (match) list.add(o);
        }
        // shortIndex (the app's search_video_sort): 0 default (newest), 1 newest, 2 most played
        String[] keys = {"addTime", "addTime", "palyCount"};
        int sort = (int) lng(q, "shortIndex", 0);
        return page(sorted(list, keys[sort > 0 && sort < keys.length ? sort : 0], -1), q);
    }

    private JsonObject doctorJson(JsonObject d) {
        JsonObject o = new JsonObject();
        copy(d, o, "id", "name", "gradeName", "special", "portraitUrl");
        o.addProperty("voideUserId", id(d));
        o.addProperty("departmentName", str(find(departments, "id", num(d, "deptId")), "name"));
        o.addProperty("hospitalName", str(find(hospitals, "id", num(d, "hospitalId")), "name"));
        return o;
    }

    private JsonObject expert(JsonObject d, JsonObject me) {
        JsonObject o = doctorJson(d);
        long likes = 0, plays = 0, count = 0;
        for (JsonObject v : objects(videos)) {
            if (num(v, "doctorId") != id(d)) continue;
            likes += num(v, "likeCount");
            plays += num(v, "palyCount");
            count++;
        }
        o.addProperty("likesCount", likes);
        o.addProperty("playCount", plays);
        o.addProperty("videoCount", count);
        o.addProperty("followCount", fans(id(d)));
        o.addProperty("orFollow", follows(me, id(d)));
        return o;
    }

    private int fans(long doctorId) {
        int n = 0;
        for (JsonObject u : objects(users)) if (arr(u, "follows").contains(new JsonPrimitive(doctorId))) n++;
        return n;
    }

    private static boolean follows(JsonObject me, long doctorId) {
        return me != null && arr(me, "follows").contains(new JsonPrimitive(doctorId));
    }

    private boolean inRegion(long regionId, long addressId) {
        for (JsonObject r = find(regions, "id", regionId); r != null; r = find(regions, "id", num(r, "parentId"))) {
            if (id(r) == addressId) return true;
        }
        return false;
    }

    private JsonObject channelJson(JsonObject rec) {
        JsonObject c = find(channels, "id", num(rec, "channerId")).deepCopy();
        copy(rec, c, "id", "channerId", "sortIndex", "addTime");
        return c;
    }

    private JsonObject addChannel(JsonObject u, long channelId, int sortIndex) {
        if (find(channels, "id", channelId) == null) throw err("频道不存在");
        JsonObject rec = new JsonObject();
        rec.addProperty("id", nextId++);
        rec.addProperty("channerId", channelId);
        rec.addProperty("sortIndex", sortIndex);
        rec.addProperty("addTime", now());
        arr(u, "myChannels").add(rec);
        return rec;
    }

    private void countWord(String word) {
        for (JsonObject h : objects(db.getAsJsonArray("hotWords"))) {
            if (str(h, "keyWord").equals(word)) {
                h.addProperty("count", num(h, "count") + 1);
                return;
            }
        }
        JsonObject h = new JsonObject();
        h.addProperty("keyWord", word);
        h.addProperty("count", 1);
        db.getAsJsonArray("hotWords").add(h);
    }

    private JsonObject newUser(String key, String value, String nickname) {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId++);
        u.addProperty(key, value);
        u.addProperty("nickname", nickname);
        u.addProperty("regTime", now());
        users.add(u);
        return u;
    }

    private static JsonObject userInfo(JsonObject u, String token) {
        JsonObject info = new JsonObject(), r = new JsonObject();
        copy(u, info, "id", "mobile", "nickname", "portraitUrl", "regTime", "lastLoginTime", "firstLogin");
        r.addProperty("token", token);
        r.add("userinfo", info);
        return r;
    }

    private String login(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id(u));
        u.addProperty("lastLoginTime", now());
        return token;
    }

    private void setPassword(JsonObject u, String passwd) {
        u.addProperty("passwd", passwd);
        tokens.values().removeAll(Collections.singleton(id(u)));
    }

    private void checkCode(String mobile, String code) {
        if (code == null || !code.equals(codes.get(mobile))) throw err("验证码错误");
        codes.remove(mobile);
    }

    private static String password(Map<String, String> q) {
        String passwd = q.get("passwd");
        if (passwd == null || passwd.length() < 6) throw err("密码长度至少6位");
        return passwd;
    }

    /** The token's user, who must be the userId sent, if one is sent. */
    private static JsonObject mine(Map<String, String> q, JsonObject me) {
        if (me == null) throw new Err(401, "请先登录");
        if (lng(q, "userId", id(me)) != id(me)) throw new Err(401, "登录信息有误，请重新登录");
        return me;
    }

    private JsonObject byKey(String key, String value) {
        for (JsonObject u : objects(users)) if (str(u, key).equals(value)) return u;
        return null;
    }

    private JsonObject video(Map<String, String> q) {
        JsonObject v = find(videos, "id", lng(q, "voideId", 0));
        if (v == null) throw err("视频不存在");
        return v;
    }

    private JsonObject doctor(long id) {
        JsonObject d = find(doctors, "id", id);
        if (d == null) throw err("专家不存在");
        return d;
    }

    private byte[] file(String path) throws IOException {
        if (path.startsWith("/o/file/")) return files.get(path);
        if (path.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) img.setRGB(x, y, path.hashCode() & 0xffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        // videos and the app package: some bytes
        byte[] name = path.getBytes(StandardCharsets.UTF_8), b = new byte[64 * 1024];
        for (int i = 0; i < b.length; i++) b[i] = name[i % name.length];
        return b;
    }

    private static JsonObject page(List<JsonObject> all, Map<String, String> q) {
        int no = (int) Math.max(1, lng(q, "pageNo", 1)), size = (int) Math.max(1, lng(q, "pageSize", 20));
        JsonObject p = new JsonObject();
        p.add("content", array(all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size))));
        p.addProperty("totalPages", (all.size() + size - 1) / size);
        p.addProperty("number", no);
        p.addProperty("totalElements", all.size());
        return p;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, final String key, final int sign) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                JsonPrimitive x = a.getAsJsonPrimitive(key), y = b.getAsJsonPrimitive(key);
                return sign * (x.isNumber() ? Double.compare(x.getAsDouble(), y.getAsDouble()) : x.getAsString().compareTo(y.getAsString()));
            }
        });
        return list;
    }

    private static JsonArray children(JsonArray all, long parentId) {
        JsonArray list = new JsonArray();
        for (JsonObject o : objects(all)) if (num(o, "parentId") == parentId) list.add(o);
        return list;
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    private static JsonObject find(JsonArray a, String key, long value) {
        for (JsonObject o : objects(a)) if (num(o, key) == value) return o;
        return null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k)) to.add(k, from.get(k));
    }

    private static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long lng(Map<String, String> q, String key, long def) {
        String s = q.get(key);
        return s == null || s.trim().isEmpty() ? def : Long.parseLong(s.trim());
    }

    private static String need(Map<String, String> q, String key, String msg) {
        String s = q.get(key);
        if (s == null || s.trim().isEmpty()) throw err(msg);
        return s.trim();
    }

    private static void parse(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void log(String s) {
        System.out.println("VideoServer: " + s);
    }

    private static Err err(String msg) {
        return new Err(1, msg);
    }

    private static class Err extends RuntimeException {
        final int code;

        Err(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
