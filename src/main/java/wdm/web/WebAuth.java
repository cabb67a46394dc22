package wdm.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

import app.AppSettings;
import app.util.FileLogger;
import app.util.StringUtil;

/**
 * Gestion de l'authentification par mot de passe pour le serveur Web intégré.
 */
public class WebAuth {

    private static WebAuth instance;

    private String password;
    private String username = "admin";
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Long> lockedUntil = new ConcurrentHashMap<String, Long>();
    private final Map<String, Integer> lockoutCount = new ConcurrentHashMap<String, Integer>();

    private static final long SESSION_TTL_MS = 30L * 24 * 3600 * 1000;
    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final long BASE_LOCK_MS = 30_000L;
    private static final long MAX_LOCK_MS = 15 * 60 * 1000L;

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String ip;
        final String userAgent;
        final long createdAt = System.currentTimeMillis();
        volatile long lastSeen = createdAt;
        volatile long expiresAt;

        Session(String ip, String userAgent, long expiresAt) {
            this.ip = ip == null ? "" : ip;
            this.userAgent = userAgent == null ? "" : userAgent;
            this.expiresAt = expiresAt;
        }
    }

    public static synchronized WebAuth getInstance() {
        if (instance == null) {
            instance = new WebAuth();
        }
        return instance;
    }

    private WebAuth() {
    }

    public synchronized void configurePassword(String pw) {
        configure(null, pw);
    }

    public synchronized void configure(String user, String pw) {
        String u = user;
        if (StringUtil.isBlank(u)) {
            u = System.getenv("WDM_USER");
        }
        if (StringUtil.isBlank(u)) {
            u = readConfigValue("username");
        }
        username = StringUtil.isBlank(u) ? "admin" : u.trim();
        resolvePassword(pw);
        saveConfig(password);
    }

    public String getUsername() {
        return username;
    }

    private void resolvePassword(String pw) {
        if (!StringUtil.isBlank(pw)) {
            password = pw.trim();
            saveConfig(password);
            FileLogger.writeLine("[WDM-WEB] Mot de passe configuré via ligne de commande.");
            return;
        }
        String envPw = System.getenv("WDM_PASSWORD");
        if (!StringUtil.isBlank(envPw)) {
            password = envPw.trim();
            saveConfig(password);
            FileLogger.writeLine("[WDM-WEB] Mot de passe configuré via variable d'environnement.");
            return;
        }
        String saved = loadSavedPassword();
        if (!StringUtil.isBlank(saved)) {
            password = saved.trim();
            FileLogger.writeLine("[WDM-WEB] Mot de passe chargé depuis la configuration sauvegardée.");
            return;
        }
        password = generatePassword();
        saveConfig(password);
        FileLogger.writeLine("[WDM-WEB] Nouveau mot de passe aléatoire généré.");
    }

    public String getPassword() {
        return password;
    }

    private boolean passwordMatches(String candidate) {
        if (candidate == null || password == null) {
            return false;
        }
        return MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
    }

    public boolean checkCredentials(String user, String pass) {
        return isKnownUser(user) && passwordMatches(pass);
    }

    /**
     * Authentifie une requête via l'en-tête X-WDM-Password, l'authentification
     * Basic ou un jeton de session.
     */
    public boolean isAuthorized(HttpExchange exchange) {
        String ip = remoteIp(exchange);
        boolean locked = isLocked(ip, System.currentTimeMillis());
        String headerPassword = exchange.getRequestHeaders().getFirst("X-WDM-Password");
        if (headerPassword != null && !headerPassword.isEmpty() && !locked) {
            if (passwordMatches(headerPassword)) {
                failedAttempts.remove(ip);
                String headerUser = exchange.getRequestHeaders().getFirst("X-WDM-User");
                return headerUser == null || headerUser.trim().isEmpty() || isKnownUser(headerUser);
            }
            recordFailure(ip, System.currentTimeMillis());
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!locked && authorization != null && authorization.toLowerCase().startsWith("basic ")) {
            try {
                byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
                String credentials = new String(decoded, StandardCharsets.UTF_8);
                int separator = credentials.indexOf(':');
                if (separator >= 0 && password != null) {
                    String headerName = credentials.substring(0, separator).trim();
                    boolean sameUser = headerName.isEmpty() || isKnownUser(headerName);
                    if (sameUser && passwordMatches(credentials.substring(separator + 1))) {
                        failedAttempts.remove(ip);
                        return true;
                    }
                    recordFailure(ip, System.currentTimeMillis());
                }
            } catch (Exception ignored) {
            }
        }

        String token = extractToken(exchange);
        if (token == null) {
            return false;
        }
        Session session = sessions.get(token);
        if (session == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > session.expiresAt) {
            sessions.remove(token);
            return false;
        }
        session.lastSeen = now;
        session.expiresAt = now + SESSION_TTL_MS;
        return true;
    }

    private boolean isKnownUser(String user) {
        return user != null && user.trim().equalsIgnoreCase(username);
    }

    private static String remoteIp(HttpExchange exchange) {
        java.net.InetSocketAddress remote = exchange.getRemoteAddress();
        if (remote == null || remote.getAddress() == null) {
            return "";
        }
        return remote.getAddress().getHostAddress();
    }

    private boolean isLocked(String ip, long now) {
        Long lockTime = lockedUntil.get(ip);
        return lockTime != null && now < lockTime;
    }

    private synchronized void recordFailure(String ip, long now) {
        int fails = failedAttempts.getOrDefault(ip, 0) + 1;
        failedAttempts.put(ip, fails);

        if (fails >= MAX_FAILED_ATTEMPTS) {
            // Le verrouillage double à chaque récidive, plafonné à MAX_LOCK_MS
            int penalty = lockoutCount.merge(ip, 1, Integer::sum);
            long lockMs = Math.min(MAX_LOCK_MS, BASE_LOCK_MS << Math.min(penalty - 1, 5));
            lockedUntil.put(ip, now + lockMs);
            failedAttempts.remove(ip);
            FileLogger.writeLine("[WDM-WEB] Trop de tentatives échouées depuis " + ip
                    + " - Verrouillage " + (lockMs / 1000) + "s");
        }
    }

    public String login(String user, String pass, String ip) {
        return login(user, pass, ip, "");
    }

    public String login(String user, String pass, String ip, String userAgent) {
        if (!isKnownUser(user)) {
            return attemptLogin(null, "\u0000", ip, true);
        }
        return attemptLogin(user, pass, ip, userAgent, false);
    }

    public String loginAsCurrentUser(String pass, String ip) {
        return attemptLogin(username, pass, ip, "", false);
    }

    private String attemptLogin(String user, String pass, String ip, boolean expectedFailure) {
        return attemptLogin(user, pass, ip, "", expectedFailure);
    }

    private synchronized String attemptLogin(
            String user,
            String pass,
            String ip,
            String userAgent,
            boolean expectedFailure) {
        long now = System.currentTimeMillis();
        purgeExpiredSessions(now);
        Long lockTime = lockedUntil.get(ip);
        if (lockTime != null && now < lockTime) {
            FileLogger.writeLine("[WDM-WEB] IP temporairement bloquée (brute-force): " + ip);
            return null;
        }

        if (!expectedFailure && passwordMatches(pass)) {
            int maxSessions = AppSettings.getInstance().getMaxSessions();
            if (maxSessions > 0 && sessions.size() >= maxSessions) {
                return null;
            }
            failedAttempts.remove(ip);
            lockedUntil.remove(ip);
            lockoutCount.remove(ip);

            String token = UUID.randomUUID().toString().replace("-", "")
                    + Long.toHexString(System.currentTimeMillis());
            sessions.put(token, new Session(ip, userAgent, now + SESSION_TTL_MS));
            FileLogger.writeLine("[WDM-WEB] Connexion réussie depuis " + ip);
            return token;
        }

        recordFailure(ip, now);
        return null;
    }

    public synchronized boolean isSessionLimitReached() {
        long now = System.currentTimeMillis();
        purgeExpiredSessions(now);
        int maxSessions = AppSettings.getInstance().getMaxSessions();
        return maxSessions > 0 && sessions.size() >= maxSessions;
    }

    private void purgeExpiredSessions(long now) {
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            if (now > entry.getValue().expiresAt) {
                sessions.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    public List<JSONObject> listSessions() {
        List<JSONObject> result = new ArrayList<JSONObject>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            if (now > session.expiresAt) {
                sessions.remove(entry.getKey());
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("id", session.id);
            item.put("ip", session.ip);
            item.put("userAgent", session.userAgent);
            item.put("createdAt", session.createdAt);
            item.put("lastSeen", session.lastSeen);
            result.add(item);
        }
        return result;
    }

    public boolean revokeSession(String id) {
        if (id == null) {
            return false;
        }
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            if (id.equals(entry.getValue().id)) {
                return sessions.remove(entry.getKey(), entry.getValue());
            }
        }
        return false;
    }

    public String getSessionId(HttpExchange exchange) {
        String token = extractToken(exchange);
        Session session = token == null ? null : sessions.get(token);
        return session == null ? "" : session.id;
    }

    public void logout(HttpExchange exchange) {
        String token = extractToken(exchange);
        if (token != null) {
            sessions.remove(token);
        }
    }

    public String extractToken(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.toLowerCase().startsWith("bearer ")) {
            return auth.substring(7).trim();
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            String[] parts = cookie.split(";");
            for (String p : parts) {
                String[] kv = p.trim().split("=", 2);
                if (kv.length == 2 && "wdm_session".equals(kv[0].trim())) {
                    return kv[1].trim();
                }
            }
        }
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            String[] qparams = query.split("&");
            for (String q : qparams) {
                String[] kv = q.split("=", 2);
                if (kv.length == 2 && "token".equals(kv[0])) {
                    return kv[1].trim();
                }
            }
        }
        return null;
    }

    private String generatePassword() {
        String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder("wdm-");
        for (int i = 0; i < 6; i++) {
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private File getConfigFile() {
        File dir = new File(System.getProperty("user.home"), ".wdm");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "web_auth.json");
    }

    private String loadSavedPassword() {
        return readConfigValue("password");
    }

    private String readConfigValue(String key) {
        try {
            File f = getConfigFile();
            if (!f.exists()) {
                return null;
            }
            org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
            try (java.io.FileReader reader = new java.io.FileReader(f)) {
                JSONObject json = (JSONObject) parser.parse(reader);
                if (json != null && json.containsKey(key)) {
                    return (String) json.get(key);
                }
            }
        } catch (Exception e) {
            FileLogger.writeLine("[WDM-WEB] Erreur lecture mot de passe sauvegardé: " + e.getMessage());
        }
        return null;
    }

    private void saveConfig(String pw) {
        try {
            File f = getConfigFile();
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", pw);
            json.put("updated", System.currentTimeMillis());
            try {
                if (!f.exists()) {
                    Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rw-------")));
                }
            } catch (UnsupportedOperationException | IOException ignored) {
            }
            try (FileWriter w = new FileWriter(f)) {
                w.write(json.toJSONString());
            }
            try {
                Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException | IOException ignored) {
            }
        } catch (Exception e) {
            FileLogger.writeLine("[WDM-WEB] Erreur sauvegarde mot de passe: " + e.getMessage());
        }
    }
}
