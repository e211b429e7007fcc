/*
 * Stand-in for the photo-sharing service that net.obnelin.filesystem.smugmug.SmugRPC talks to (the
 * service itself cannot be had here): its XML-RPC endpoint, answering every method SmugRPC calls,
 * and the HTTP POST endpoint uploadPOST posts to. Accounts, categories and albums are given when it
 * starts; sessions, albums, images and their data are kept in memory. XML-RPC parsing and writing
 * is done by the xmlrpc package's XmlRpcServer, HTTP by the JDK's com.sun.net.httpserver, on
 * 127.0.0.1 only. Faults carry the codes SmugRPC.execute maps: 1 invalid login, 3 invalid session,
 * 4 image not the user's, 5 system error, 6 not an image, 7 anonymous session, 8 invalid category,
 * 9 invalid album, 10 invalid title, 11 API version not 1.0, 12/13 invalid sort method/direction.
 * Anonymous sessions may only read categories; EXIF replies carry only the pixel size.
 *
 * Start: java net.obnelin.photostub.PhotoService PORT SETUP... where each SETUP is an account
 * "email:password", a category "category=ID:Title[:ParentID]" (with a parent it is a sub-category)
 * or an album "album=ID:Title" owned by the account given before it.
 */
package net.obnelin.photostub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.apache.xmlrpc.XmlRpcServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PhotoService implements XmlRpcHandler {

    private static class Album {
        int owner;
        Hashtable info = new Hashtable();
        List<Integer> images = new ArrayList<>();
    }

    private final List<Hashtable> accounts = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>(); // session id to user id, 0 for anonymous
    private final Map<Integer, Hashtable> categories = new TreeMap<>();
    private final Map<Integer, Album> albums = new TreeMap<>();
    private final Map<Integer, Hashtable> images = new HashMap<>();
    private final Map<Integer, byte[]> imageData = new HashMap<>();
    private int nextAlbum = 1;
    private final XmlRpcServer rpc = new XmlRpcServer();
    private final HttpServer http;

    public PhotoService(int port, String... setup) throws IOException {
        int owner = 0;
        for (String s : setup) {
            String[] f = s.substring(s.indexOf('=') + 1).split(":", 3);
            Hashtable h = new Hashtable();
            if (s.startsWith("category=")) {
                h.put(f.length > 2 ? "SubCategoryID" : "CategoryID", Integer.valueOf(f[0]));
                h.put("Title", f[1]);
                if (f.length > 2) {
                    h.put("CategoryID", Integer.valueOf(f[2]));
                }
                categories.put(Integer.valueOf(f[0]), h);
            } else if (s.startsWith("album=")) {
                addAlbum(Integer.parseInt(f[0]), owner, f[1], 0, h);
            } else {
                f = s.split(":", 2);
                owner = accounts.size() + 1;
                h.put("UserID", owner);
                h.put("Email", f[0]);
                h.put("Password", f[1]);
                h.put("PasswordHash", md5(s.getBytes(StandardCharsets.UTF_8)));
                accounts.add(h);
            }
        }
        rpc.addHandler("$default", this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/xmlrpc/", ex -> reply(ex, "text/xml", rpc.execute(ex.getRequestBody())));
        http.createContext("/upload", this::post);
        http.createContext("/photos/", ex -> reply(ex, "application/octet-stream", imageData.get(Integer.valueOf(ex.getRequestURI().getPath().substring(8)))));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PhotoService service = new PhotoService(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("XML-RPC URL: " + service.getRpcURL());
        System.out.println("POST URL:    " + service.getPostURL());
    }

    public String getRpcURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/xmlrpc/";
    }

    public String getPostURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/upload";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Object execute(String method, Vector p) throws XmlRpcException {
        Object result;
        try {
            result = call(method, p);
        } catch (XmlRpcException e) {
            System.out.println(method + " -> fault " + e.code + ": " + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            System.out.println(method + " -> fault 5: " + e);
            throw new XmlRpcException(5, "system error: " + e);
        }
        System.out.println(method + " -> " + result);
        return result;
    }

    private Object call(String m, Vector p) throws XmlRpcException {
        switch (m) {
        case "loginWithPassword":
        case "loginWithHash":
        case "loginAnonymously":
            return login(m, p);
        }
        Integer user = sessions.get(p.get(0));
        if (user == null) {
            throw new XmlRpcException(3, "invalid session");
        }
        switch (m) {
        case "logout":
            sessions.remove(p.get(0));
            return Boolean.TRUE;
        case "getCategories":
            return categories(false, null);
        case "getSubCategories":
            if (!categories.containsKey(p.get(1)) || categories.get(p.get(1)).containsKey("SubCategoryID")) {
                throw new XmlRpcException(8, "invalid category");
            }
            return categories(true, p.get(1));
        case "getAllSubCategories":
            return categories(true, null);
        }
        if (user == 0) {
            throw new XmlRpcException(7, "anonymous session");
        }
        switch (m) {
        case "getAlbums": {
            Vector r = new Vector();
            for (Album a : albums.values()) {
                if (a.owner == user) {
                    Hashtable h = new Hashtable();
                    for (String key : new String[] { "AlbumID", "Title", "CategoryID" }) {
                        h.put(key, a.info.get(key));
                    }
                    r.add(h);
                }
            }
            return r;
        }
        case "getAlbumInfo": {
            Album a = album(user, p.get(1));
            Hashtable r = new Hashtable(a.info);
            r.put("ImageCount", a.images.size());
            return r;
        }
        case "createAlbum":
            title(p.get(1));
            if (!categories.containsKey(p.get(2))) {
                throw new XmlRpcException(8, "invalid category");
            }
            return addAlbum(nextAlbum, user, (String) p.get(1), (Integer) p.get(2), (Hashtable) p.get(3));
        case "changeAlbumSettings": {
            Album a = album(user, p.get(1));
            Hashtable settings = (Hashtable) p.get(2);
            if (settings.containsKey("Title")) {
                title(settings.get("Title"));
            }
            a.info.putAll(settings);
            a.info.put("AlbumID", p.get(1));
            return p.get(1);
        }
        case "reSortAlbum": {
            Album a = album(user, p.get(1));
            String key = Map.of("FileName", "FileName", "Caption", "Caption", "DateTime", "ImageID").get(p.get(2));
            if (key == null) {
                throw new XmlRpcException(12, "invalid sort method");
            }
            if (!p.get(3).equals("ASC") && !p.get(3).equals("DESC")) {
                throw new XmlRpcException(13, "invalid sort direction");
            }
            Comparator<Integer> c = (x, y) -> ((Comparable) images.get(x).get(key)).compareTo(images.get(y).get(key));
            a.images.sort(p.get(3).equals("ASC") ? c : c.reversed());
            return Boolean.TRUE;
        }
        case "getImages":
            return new Vector(album(user, p.get(1)).images);
        case "getImageURLs": {
            image(user, p.get(1));
            Hashtable r = new Hashtable();
            r.put("ImageID", p.get(1));
            r.put("OriginalURL", "http://127.0.0.1:" + http.getAddress().getPort() + "/photos/" + p.get(1));
            return r;
        }
        case "getImageInfo": {
            Hashtable r = new Hashtable(image(user, p.get(1)));
            r.put("Position", albums.get(r.get("AlbumID")).images.indexOf(p.get(1)) + 1);
            return r;
        }
        case "getImageEXIF": {
            Hashtable i = image(user, p.get(1));
            Hashtable r = new Hashtable();
            r.put("ImageID", p.get(1));
            r.put("PixelXDimension", i.get("Width"));
            r.put("PixelYDimension", i.get("Height"));
            return r;
        }
        case "changeImageSettings": {
            Hashtable i = image(user, p.get(1));
            Object album = i.get("AlbumID");
            i.putAll((Hashtable) p.get(2));
            i.put("ImageID", p.get(1));
            i.put("AlbumID", album);
            return Boolean.TRUE;
        }
        case "changeImagePosition": {
            List<Integer> list = albums.get(image(user, p.get(1)).get("AlbumID")).images;
            list.remove(p.get(1));
            list.add(Math.max(0, Math.min(list.size(), (Integer) p.get(2) - 1)), (Integer) p.get(1));
            return Boolean.TRUE;
        }
        case "upload": {
            version(p.get(7));
            Album a = album(user, p.get(1));
            byte[] data = (byte[]) p.get(4);
            if (data.length != (Integer) p.get(5) || !md5(data).equals(p.get(6))) {
                throw new XmlRpcException(5, "size or MD5 sum does not match the data");
            }
            Vector r = new Vector();
            r.add(store(a, imageInfo((String) p.get(3), (String) p.get(2), data), data));
            return r;
        }
        case "uploadPOST": { // the POST endpoint's fields: SessionID, AlbumID, Version, the files
            version(p.get(2));
            Album a = album(user, Integer.valueOf((String) p.get(1)));
            List<Object[]> files = (List<Object[]>) p.get(3);
            List<Hashtable> infos = new ArrayList<>();
            for (Object[] f : files) {
                infos.add(imageInfo((String) f[0], "", (byte[]) f[1]));
            }
            for (int i = 0; i < files.size(); i++) {
                store(a, infos.get(i), (byte[]) files.get(i)[1]);
            }
            return files.size();
        }
        }
        throw new XmlRpcException(5, "unknown method " + m);
    }

    private Hashtable login(String m, Vector p) throws XmlRpcException {
        version(p.lastElement());
        boolean hash = m.equals("loginWithHash");
        Hashtable account = null;
        if (!m.equals("loginAnonymously")) {
            for (Hashtable a : accounts) {
                if (a.get(hash ? "UserID" : "Email").equals(p.get(0))) {
                    account = a;
                }
            }
            if (account == null || !account.get(hash ? "PasswordHash" : "Password").equals(p.get(1))) {
                throw new XmlRpcException(1, "invalid login");
            }
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, account == null ? 0 : (Integer) account.get("UserID"));
        Hashtable r = new Hashtable();
        r.put("SessionID", session);
        if (account != null && !hash) {
            r.put("UserID", account.get("UserID"));
            r.put("PasswordHash", account.get("PasswordHash"));
        }
        return r;
    }

    private Vector categories(boolean sub, Object parent) {
        Vector r = new Vector();
        for (Hashtable c : categories.values()) {
            if (c.containsKey("SubCategoryID") == sub && (parent == null || parent.equals(c.get("CategoryID")))) {
                r.add(c);
            }
        }
        return r;
    }

    private Integer addAlbum(int id, int owner, String title, Integer category, Hashtable settings) {
        Album a = new Album();
        a.owner = owner;
        a.info.putAll(settings);
        a.info.put("AlbumID", id);
        a.info.put("Title", title);
        a.info.put("CategoryID", category);
        albums.put(id, a);
        nextAlbum = Math.max(nextAlbum, id + 1);
        return id;
    }

    private Album album(int user, Object id) throws XmlRpcException {
        Album a = albums.get(id);
        if (a == null || a.owner != user) {
            throw new XmlRpcException(9, "invalid album");
        }
        return a;
    }

    private Hashtable image(int user, Object id) throws XmlRpcException {
        Hashtable i = images.get(id);
        if (i == null || albums.get(i.get("AlbumID")).owner != user) {
            throw new XmlRpcException(4, "no such image of this user");
        }
        return i;
    }

    private static void title(Object title) throws XmlRpcException {
        if (((String) title).trim().isEmpty()) {
            throw new XmlRpcException(10, "invalid title");
        }
    }

    private static void version(Object version) throws XmlRpcException {
        if (!"1.0".equals(version)) {
            throw new XmlRpcException(11, "API version " + version + " is not 1.0");
        }
    }

    private Hashtable imageInfo(String fileName, String caption, byte[] data) throws XmlRpcException {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
        }
        if (image == null) {
            throw new XmlRpcException(6, fileName + " is not an image");
        }
        Hashtable i = new Hashtable();
        i.put("FileName", fileName);
        i.put("Caption", caption);
        i.put("Size", data.length);
        i.put("MD5Sum", md5(data));
        i.put("Width", image.getWidth());
        i.put("Height", image.getHeight());
        return i;
    }

    private Integer store(Album a, Hashtable info, byte[] data) {
        Integer id = images.size() + 1;
        info.put("ImageID", id);
        info.put("AlbumID", a.info.get("AlbumID"));
        images.put(id, info);
        imageData.put(id, data);
        a.images.add(id);
        return id;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands the multipart/form-data fields to execute as uploadPOST and writes its result or fault
     * as an XML-RPC methodResponse.
     */
    private void post(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        List<Object[]> files = new ArrayList<>();
        for (String part : s.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue; // before the first part and after the last
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, part.length() - 2);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("; filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                files.add(new Object[] { file.group(1), content.getBytes(StandardCharsets.ISO_8859_1) });
            } else if (name.find()) {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        Vector p = new Vector();
        p.add(fields.get("SessionID"));
        p.add(fields.get("AlbumID"));
        p.add(fields.get("Version"));
        p.add(files);
        XmlRpcResponseProcessor writer = new XmlRpcResponseProcessor();
        byte[] out;
        try {
            out = writer.processResponse(execute("uploadPOST", p), "UTF-8");
        } catch (XmlRpcException e) {
            out = writer.processException(e, "UTF-8");
        }
        reply(ex, "text/xml", out);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
