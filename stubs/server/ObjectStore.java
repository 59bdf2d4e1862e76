// Part of the back-end stand-in (StubServer): the cloud object store (OBS) the app's OBS client
// reaches at <bucket>.obs.cn-south-1.myhuaweicloud.com (virtual-hosted buckets, HTTPS). StubServer
// hands it every request whose Host is under that name. It keeps versioned buckets and objects in
// memory (put, get, head, list, list versions, copy, delete, delete many) and takes only requests
// signed with temporary credentials the back end issued at /access/ast (access key, secret key,
// security token, expiry): the HMAC-SHA1 signature of the Authorization header ("OBS ak:sig", or
// "AWS ak:sig" with x-amz- headers) or of a temporary URL (AccessKeyId, Expires, Signature).
// The HEAD ?apiversion probe the client sends first is answered unsigned with x-obs-api 3.0.

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ObjectStore {

    static final String DOMAIN = ".obs.cn-south-1.myhuaweicloud.com";
    /** Query parameters that are part of the signed resource (besides x-obs-/x-amz- ones). */
    static final List<String> SUBRESOURCES = Arrays.asList("acl", "policy", "location", "versions", "versioning",
            "versionid", "uploads", "uploadid", "partnumber", "delete", "restore", "tagging", "metadata",
            "append", "position", "response-content-type", "response-content-language", "response-expires",
            "response-cache-control", "response-content-disposition", "response-content-encoding");

    static final class Credentials {
        final String secret, token;
        final long expires;

        Credentials(String secret, String token, long expires) {
            this.secret = secret;
            this.token = token;
            this.expires = expires;
        }
    }

    static final class Version {
        String id, type, etag;
        byte[] data;
        long modified;
        boolean marker;
    }

    private final Map<String, Credentials> credentials = new HashMap<>();
    private final Map<String, TreeMap<String, List<Version>>> buckets = new HashMap<>();
    private long nextVersion;

    static boolean serves(String host) {
        return host.replaceFirst(":\\d+$", "").toLowerCase().endsWith(DOMAIN);
    }

    synchronized void reset(List<String> bucketNames) {
        credentials.clear();
        buckets.clear();
        for (String b : bucketNames) buckets.put(b, new TreeMap<>());
    }

    synchronized void issue(String access, String secret, String token, long expires) {
        credentials.put(access, new Credentials(secret, token, expires));
    }

    synchronized boolean hasBucket(String bucket) {
        return buckets.containsKey(bucket);
    }

    synchronized Version put(String bucket, String key, byte[] data, String type) {
        Version v = new Version();
        v.id = String.format("G%015d", ++nextVersion);
        v.data = data;
        v.type = type == null ? "binary/octet-stream" : type;
        v.etag = "\"" + hex(md5(data)) + "\"";
        v.modified = System.currentTimeMillis();
        buckets.get(bucket).computeIfAbsent(key, k -> new ArrayList<>()).add(v);
        return v;
    }

    void serve(HttpExchange ex) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> headers = new TreeMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "").toLowerCase();
            String bucket = host.substring(0, host.length() - DOMAIN.length());
            String rawPath = ex.getRequestURI().getRawPath();
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null && !rawQuery.isEmpty()) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? null : decode(pair.substring(eq + 1)));
                }
            }
            Reply r = handle(ex.getRequestMethod(), bucket, rawPath, query, headers, body);
            r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("x-obs-request-id", Long.toHexString(System.nanoTime()));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
            if (!head && r.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(r.body);
                }
            }
            StubServer.log("OBS " + ex.getRequestMethod() + " " + bucket + " " + decode(rawPath)
                    + (rawQuery == null ? "" : "?" + rawQuery.replaceAll("(Signature|security-token)=[^&]*", "$1=…")) + " -> " + r.code);
        } catch (Exception e) {
            StubServer.log("OBS error: " + e);
            e.printStackTrace();
        }
    }

    static final class Reply {
        final int code;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.body = body;
            if (type != null) headers.put("Content-Type", type);
        }
    }

    private synchronized Reply handle(String method, String bucket, String rawPath, Map<String, String> query,
                                      Map<String, String> headers, byte[] body) {
        TreeMap<String, List<Version>> objects = buckets.get(bucket);
        String key = decode(rawPath.substring(1));
        if ("HEAD".equals(method) && key.isEmpty() && query.containsKey("apiversion")) {
            if (objects == null) return error(404, "NoSuchBucket", "The specified bucket does not exist");
            Reply r = new Reply(200, null, new byte[0]);
            r.headers.put("x-obs-api", "3.0");
            return r;
        }
        String auth = headers.get("authorization");
        String prefix = (auth != null ? auth.startsWith("OBS ") : query.containsKey("AccessKeyId")) ? "x-obs-" : "x-amz-";
        Reply denied = authorize(method, bucket, rawPath, query, headers, prefix);
        if (denied != null) return denied;
        if (objects == null) return error(404, "NoSuchBucket", "The specified bucket does not exist");
        // Buckets exist only through reset; a PUT on a bucket to create one gets 405 here, unlike
        // the real service.
        if (key.isEmpty()) {
            switch (method) {
                case "HEAD": return new Reply(200, null, new byte[0]);
                case "GET": return query.containsKey("versions") ? listVersions(bucket, objects, query) : list(bucket, objects, query);
                case "POST": if (query.containsKey("delete")) return deleteMany(objects, new String(body, StandardCharsets.UTF_8));
                default: return error(405, "MethodNotAllowed", "The specified method is not allowed");
            }
        }
        // Object subresources such as ?acl, ?tagging and ?uploads are not told apart here: GET and
        // HEAD return the object, PUT stores the body as a new version, and POST gets 405. The
        // real service handles each of them as a separate operation.
        switch (method) {
            case "GET":
            case "HEAD": {
                Version v = find(objects, key, query.get("versionId"));
                if (v == null) return error(404, "NoSuchKey", "The specified key does not exist");
                // The Range header is ignored, so the whole object comes back with 200, whereas
                // the real service answers 206 with only the requested bytes.
                Reply r = new Reply(200, v.type, "HEAD".equals(method) ? new byte[0] : v.data);
                r.headers.put("ETag", v.etag);
                r.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(v.modified).atZone(ZoneOffset.UTC)));
                // A version id is returned for every object, as if every bucket had versioning on;
                // the real service returns one only from buckets with versioning enabled.
                r.headers.put(prefix + "version-id", v.id);
                if ("HEAD".equals(method)) r.headers.put("Content-Length", String.valueOf(v.data.length));
                return r;
            }
            case "PUT": {
                String source = headers.get(prefix + "copy-source");
                if (source == null) {
                    // Content-MD5 is used only in the signature; a body that does not match it is
                    // still stored, whereas the real service refuses it with BadDigest.
                    Version v = put(bucket, key, body, headers.get("content-type"));
                    Reply r = new Reply(200, null, new byte[0]);
                    r.headers.put("ETag", v.etag);
                    r.headers.put(prefix + "version-id", v.id);
                    return r;
                }
                // Any ?versionId on the copy source is cut off and the latest version is copied,
                // whereas the real service copies the named version.
                String[] from = decode(source.replaceFirst("^/", "").replaceFirst("\\?.*$", "")).split("/", 2);
                TreeMap<String, List<Version>> sourceObjects = buckets.get(from[0]);
                Version s = sourceObjects == null || from.length < 2 ? null : find(sourceObjects, from[1], null);
                if (s == null) return error(404, "NoSuchKey", "The specified key does not exist");
                String type = "REPLACE".equals(headers.get(prefix + "metadata-directive")) ? headers.get("content-type") : s.type;
                Version v = put(bucket, key, s.data, type);
                Reply r = xml("<CopyObjectResult><LastModified>" + iso(v.modified) + "</LastModified><ETag>"
                        + escape(v.etag) + "</ETag></CopyObjectResult>");
                r.headers.put(prefix + "version-id", v.id);
                return r;
            }
            case "DELETE": {
                Reply r = new Reply(204, null, new byte[0]);
                Version v = delete(objects, key, query.get("versionId"));
                if (v != null && v.marker) r.headers.put(prefix + "delete-marker", "true");
                return r;
            }
            default: return error(405, "MethodNotAllowed", "The specified method is not allowed");
        }
    }

    /** null when the request carries valid, unexpired credentials and a matching signature. */
    private Reply authorize(String method, String bucket, String rawPath, Map<String, String> query,
                            Map<String, String> headers, String prefix) {
        String auth = headers.get("authorization"), access, signature, date;
        if (auth != null) {
            int colon = auth.lastIndexOf(':'), space = auth.indexOf(' ');
            if (colon < 0 || space < 0) return error(403, "AccessDenied", "Malformed Authorization header");
            access = auth.substring(space + 1, colon);
            signature = auth.substring(colon + 1);
            date = null;
        } else if (query.containsKey("Signature")) {
            access = query.get(prefix.equals("x-obs-") ? "AccessKeyId" : "AWSAccessKeyId");
            signature = query.get("Signature");
            date = query.get("Expires");
            long expires;
            try {
                expires = Long.parseLong(date);
            } catch (RuntimeException e) {
                return error(403, "AccessDenied", "Invalid Expires");
            }
            if (expires * 1000 < System.currentTimeMillis()) return error(403, "AccessDenied", "Request has expired");
        } else {
            return error(403, "AccessDenied", "Anonymous access is forbidden");
        }
        Credentials c = credentials.get(access);
        if (c == null) return error(403, "InvalidAccessKeyId", "The access key does not exist");
        if (c.expires < System.currentTimeMillis()) return error(403, "InvalidAccessKeyId", "The temporary credentials have expired");
        String token = headers.containsKey(prefix + "security-token") ? headers.get(prefix + "security-token") : query.get(prefix + "security-token");
        // Each key here must come with its security token, whereas the real service also takes
        // permanent keys, which send none.
        if (!c.token.equals(token)) return error(403, "InvalidSecurityToken", "The security token is not valid");
        // The Date or date-prefixed header is signed but its age is not checked, whereas the real
        // service refuses requests whose time is more than 15 minutes off.
        if (!sign(c.secret, canonical(method, bucket, rawPath, query, headers, prefix, date)).equals(signature)) {
            return error(403, "SignatureDoesNotMatch", "The request signature does not match");
        }
        return null;
    }

    /** The string the client signs: method, MD5, type, date (or Expires), prefixed headers, /bucket/key?subresources. */
    static String canonical(String method, String bucket, String rawPath, Map<String, String> query,
                            Map<String, String> headers, String prefix, String expires) {
        StringBuilder s = new StringBuilder(method).append('\n');
        String date = expires != null ? expires : headers.containsKey(prefix + "date") ? "" : headers.getOrDefault("date", "");
        s.append(expires != null ? "" : headers.getOrDefault("content-md5", "")).append('\n');
        s.append(expires != null ? "" : headers.getOrDefault("content-type", "")).append('\n');
        s.append(date).append('\n');
        if (expires == null) {
            headers.forEach((k, v) -> {
                if (k.startsWith(prefix)) s.append(k).append(':').append(k.startsWith(prefix + "meta-") ? v.trim() : v).append('\n');
            });
        }
        s.append('/').append(bucket).append(rawPath);
        TreeMap<String, String> signed = new TreeMap<>();
        query.forEach((k, v) -> {
            if (SUBRESOURCES.contains(k.toLowerCase()) || k.toLowerCase().startsWith(prefix)) signed.put(k, v);
        });
        String sep = "?";
        for (Map.Entry<String, String> e : signed.entrySet()) {
            s.append(sep).append(e.getKey());
            if (e.getValue() != null && !e.getValue().isEmpty()) s.append('=').append(e.getValue());
            sep = "&";
        }
        return s.toString();
    }

    private static Version find(TreeMap<String, List<Version>> objects, String key, String versionId) {
        List<Version> versions = objects.get(key);
        if (versions == null || versions.isEmpty()) return null;
        if (versionId == null) {
            Version latest = versions.get(versions.size() - 1);
            return latest.marker ? null : latest;
        }
        for (Version v : versions) if (v.id.equals(versionId) && !v.marker) return v;
        return null;
    }

    /** Removes one version, or (without a version id) puts a delete marker over the key. */
    private Version delete(TreeMap<String, List<Version>> objects, String key, String versionId) {
        List<Version> versions = objects.get(key);
        if (versionId == null) {
            // No delete marker is made for a key that was never stored, whereas a versioned bucket
            // on the real service still gets one.
            if (versions == null) return null;
            Version m = new Version();
            m.id = String.format("G%015d", ++nextVersion);
            m.marker = true;
            m.modified = System.currentTimeMillis();
            versions.add(m);
            return m;
        }
        if (versions == null) return null;
        Version removed = null;
        for (Version v : versions) if (v.id.equals(versionId)) removed = v;
        versions.remove(removed);
        if (versions.isEmpty()) objects.remove(key);
        return removed;
    }

    private Reply list(String bucket, TreeMap<String, List<Version>> objects, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", ""), delimiter = query.get("delimiter"), marker = query.get("marker");
        int max = query.get("max-keys") == null ? 1000 : Integer.parseInt(query.get("max-keys"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> common = new TreeSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, List<Version>> e : objects.tailMap(marker == null ? "" : marker, marker == null).entrySet()) {
            String key = e.getKey();
            Version v = find(objects, key, null);
            if (!key.startsWith(prefix) || v == null) continue;
            int cut = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String group = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (group != null && (common.contains(group) || marker != null && group.compareTo(marker) <= 0)) continue;
            if (count == max) {
                truncated = true;
                break;
            }
            count++;
            last = group != null ? group : key;
            if (group != null) {
                common.add(group);
            } else {
                contents.append("<Contents><Key>").append(escape(key)).append("</Key><LastModified>").append(iso(v.modified))
                        .append("</LastModified><ETag>").append(escape(v.etag)).append("</ETag><Size>").append(v.data.length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        StringBuilder x = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><Marker>").append(escape(marker == null ? "" : marker)).append("</Marker>");
        if (truncated) x.append("<NextMarker>").append(escape(last)).append("</NextMarker>");
        x.append("<MaxKeys>").append(max).append("</MaxKeys>");
        if (delimiter != null) x.append("<Delimiter>").append(escape(delimiter)).append("</Delimiter>");
        x.append("<IsTruncated>").append(truncated).append("</IsTruncated>").append(contents);
        for (String c : common) x.append("<CommonPrefixes><Prefix>").append(escape(c)).append("</Prefix></CommonPrefixes>");
        return xml(x.append("</ListBucketResult>").toString());
    }

    /** Every version and delete marker under the prefix: keys in order, newest version first. */
    private Reply listVersions(String bucket, TreeMap<String, List<Version>> objects, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", ""), keyMarker = query.get("key-marker"), idMarker = query.get("version-id-marker");
        int max = query.get("max-keys") == null ? 1000 : Integer.parseInt(query.get("max-keys"));
        StringBuilder items = new StringBuilder();
        int count = 0;
        boolean truncated = false;
        String lastKey = null, lastId = null;
        outer:
        for (Map.Entry<String, List<Version>> e : objects.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            List<Version> versions = e.getValue();
            for (int i = versions.size() - 1; i >= 0; i--) {
                Version v = versions.get(i);
                int after = keyMarker == null ? 1 : e.getKey().compareTo(keyMarker);
                if (after < 0 || after == 0 && (idMarker == null || v.id.compareTo(idMarker) >= 0)) continue;
                if (count == max) {
                    truncated = true;
                    break outer;
                }
                count++;
                lastKey = e.getKey();
                lastId = v.id;
                String tag = v.marker ? "DeleteMarker" : "Version";
                items.append('<').append(tag).append("><Key>").append(escape(e.getKey())).append("</Key><VersionId>").append(v.id)
                        .append("</VersionId><IsLatest>").append(i == versions.size() - 1).append("</IsLatest><LastModified>")
                        .append(iso(v.modified)).append("</LastModified>");
                if (!v.marker) {
                    items.append("<ETag>").append(escape(v.etag)).append("</ETag><Size>").append(v.data.length)
                            .append("</Size><StorageClass>STANDARD</StorageClass>");
                }
                items.append("</").append(tag).append('>');
            }
        }
        StringBuilder x = new StringBuilder("<ListVersionsResult><Name>").append(bucket).append("</Name><Prefix>").append(escape(prefix))
                .append("</Prefix><KeyMarker>").append(escape(keyMarker == null ? "" : keyMarker)).append("</KeyMarker><VersionIdMarker>")
                .append(idMarker == null ? "" : escape(idMarker)).append("</VersionIdMarker>");
        if (truncated) {
            x.append("<NextKeyMarker>").append(escape(lastKey)).append("</NextKeyMarker><NextVersionIdMarker>").append(lastId)
                    .append("</NextVersionIdMarker>");
        }
        x.append("<MaxKeys>").append(max).append("</MaxKeys><IsTruncated>").append(truncated).append("</IsTruncated>").append(items);
        return xml(x.append("</ListVersionsResult>").toString());
    }

    private Reply deleteMany(TreeMap<String, List<Version>> objects, String request) {
        boolean quiet = request.contains("<Quiet>true</Quiet>");
        StringBuilder x = new StringBuilder("<DeleteResult>");
        Matcher m = Pattern.compile("<Object>\\s*<Key>(.*?)</Key>\\s*(?:<VersionId>(.*?)</VersionId>)?\\s*</Object>", Pattern.DOTALL).matcher(request);
        while (m.find()) {
            String key = unescape(m.group(1)), id = m.group(2) == null ? null : unescape(m.group(2));
            Version v = delete(objects, key, id);
            if (quiet) continue;
            x.append("<Deleted><Key>").append(escape(key)).append("</Key>");
            if (id != null) x.append("<VersionId>").append(escape(id)).append("</VersionId>");
            if (v != null && v.marker) {
                x.append("<DeleteMarker>true</DeleteMarker><DeleteMarkerVersionId>").append(v.id).append("</DeleteMarkerVersionId>");
            }
            x.append("</Deleted>");
        }
        return xml(x.append("</DeleteResult>").toString());
    }

    private static Reply xml(String body) {
        return new Reply(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String error, String message) {
        return new Reply(code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error
                + "</Code><Message>" + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }

    /** Percent-decoding of a path or query part ('+' stays '+'). */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
