/*
 * Keeps the license state as one volatile Status snapshot that getters read without locks, and
 * changes it through three server calls: activate on the caller's thread, and refresh and the
 * server part of deactivate on a single daemon worker. loadStore must run under netLock before the
 * first exchange: it gets the device id, opens the store and restores a stored token that still
 * verifies. stateOf derives the visible state from the token and from how the last exchange ended,
 * with now() never earlier than the stored server-time watermark. Every change ends in changed.
 */
package wdm.license;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

import app.util.FileLogger;

/**
 * The license of this device. A license is a token signed by the license server, kept only when
 * it verifies under LicenseConfig's public key and names this device; it is stored encrypted with
 * LicenseStore. Every server call goes through LicenseClient.postJson and runs off the event
 * thread; listeners and callbacks run on the event thread.
 */
public final class License {

    public enum LicenseState {
        CHECKING, TRIAL, ACTIVE, EXPIRED, BLOCKED, NEEDS_ONLINE
    }

    /** How the last exchange with the server ended. */
    private enum Contact {
        /**
         * NONE: no answer since startup or deactivate; OFFLINE: no verdict (network, TLS, 5xx or
         * 429); REFUSED: the server rejected the token.
         */
        NONE, OK, REFUSED, OFFLINE
    }

    /**
     * One immutable snapshot, so the lock-free getters never see a token from one answer with the
     * outcome of another.
     */
    private static final class Status {
        final LicenseToken token;
        final Contact contact;
        final String error;

        Status(LicenseToken token, Contact contact, String error) {
            this.token = token;
            this.contact = contact;
            this.error = error;
        }
    }

    private static final String PATH_ACTIVATE = "/api/v1/license/activate";
    private static final String PATH_VALIDATE = "/api/v1/license/validate";
    private static final String PATH_DEACTIVATE = "/api/v1/license/deactivate";

    /**
     * The instance, and with it the first background check, is created on the first getInstance
     * call.
     */
    private static final class Holder {
        static final License INSTANCE = new License();
    }

    private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
    /** Serializes server exchanges and store writes: one thread for refreshes, callers for activate. */
    private final Object netLock = new Object();
    /**
     * Tasks run one at a time in submission order, so a deactivation's store wipe runs before the
     * refresh that deactivate queues.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "wdm-license");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Replaced whole on every change, never modified in place.
     */
    private volatile Status status = new Status(null, Contact.NONE, null);
    /**
     * Price and currency come from the last accepted answer that carried them.
     */
    private volatile long priceCents = 0;
    private volatile String currency = "usd";
    /** Created on the worker thread, because the device id may run OS commands. */
    private volatile String deviceId;
    /**
     * Null until loadStore; now() and deviceBody then use no watermark.
     */
    private volatile LicenseStore store;

    public static License getInstance() {
        return Holder.INSTANCE;
    }

    private License() {
        // The first check runs in the background; the state stays CHECKING until it ends.
        refresh(null);
    }

    // ---------------------------------------------------------------- state

    /** Never blocks: it only reads the last snapshot and the clock. */
    public boolean isValid() {
        Status s = status;
        LicenseState st = stateOf(s, now());
        // Example: a token past expiresAt is EXPIRED and never valid, whatever its grace period;
        // an unexpired token with the server out of reach stays valid until graceEnd.
        if (st == LicenseState.ACTIVE || st == LicenseState.TRIAL) {
            return true;
        }
        // Before the first answer or while the server cannot be reached, a verified token is honoured
        // until the end of the grace period it carries.
        return (st == LicenseState.CHECKING || st == LicenseState.NEEDS_ONLINE) && inGrace(s);
    }

    public LicenseState getState() {
        return stateOf(status, now());
    }

    private LicenseState stateOf(Status s, long now) {
        LicenseToken t = s.token;
        if (t != null) {
            // The token decides first: a status other than trial or active, or a passed expiry,
            // settles the state whatever the contact. REFUSED reads as EXPIRED only when the error
            // contains "expired", and OK without a token reads as BLOCKED.
            if (!"trial".equals(t.status) && !"active".equals(t.status)) {
                return "expired".equals(t.status) ? LicenseState.EXPIRED : LicenseState.BLOCKED;
            }
            if (now >= t.expiresAt) {
                return LicenseState.EXPIRED;
            }
        }
        switch (s.contact) {
            case NONE:
                return LicenseState.CHECKING;
            case OFFLINE:
                return LicenseState.NEEDS_ONLINE;
            case REFUSED:
                return s.error != null && s.error.contains("expired") ? LicenseState.EXPIRED : LicenseState.BLOCKED;
            default:
                return t == null ? LicenseState.BLOCKED
                        : "trial".equals(t.status) ? LicenseState.TRIAL : LicenseState.ACTIVE;
        }
    }

    private boolean inGrace(Status s) {
        return s.token != null && now() < s.token.graceEnd;
    }

    /** True while the server is out of reach but the token's grace period still runs. */
    public boolean needsOnlineCheck() {
        Status s = status;
        return stateOf(s, now()) == LicenseState.NEEDS_ONLINE && inGrace(s);
    }

    /**
     * Days to the end of the license, or to the end of the grace period while the server cannot be
     * reached. Zero or less once past it; 0 without a token.
     */
    public int getDaysLeft() {
        Status s = status;
        LicenseToken t = s.token;
        if (t == null) {
            return 0;
        }
        long now = now();
        // Example: 36 hours left gives ceil(1.5) = 2 days; 12 hours past gives ceil(-0.5), which
        // casts to 0.
        long end = stateOf(s, now) == LicenseState.NEEDS_ONLINE ? Math.min(t.graceEnd, t.expiresAt) : t.expiresAt;
        return (int) Math.ceil((end - now) / 86400.0);
    }

    public boolean isSubscription() {
        LicenseToken t = status.token;
        // Any token other than a trial counts, including an expired or blocked one.
        return t != null && !"trial".equals(t.status);
    }

    /** The end of the license in epoch seconds, 0 without a token. */
    public long getExpiresAt() {
        LicenseToken t = status.token;
        return t == null ? 0 : t.expiresAt;
    }

    /** The id the user reads and copies; the full fingerprint is what the token is bound to. */
    public String getMachineId() {
        return DeviceFingerprint.getShortFingerprint();
    }

    /** The error of the last exchange, or null. */
    public String getErrorCode() {
        return status.error;
    }

    public List<String> getErrors() {
        String e = status.error;
        return e == null ? Collections.<String>emptyList() : Collections.singletonList(e);
    }

    public boolean isCertError() {
        // errorCode gives "tls" when an SSL or certificate exception is in the cause chain.
        return "tls".equals(status.error);
    }

    public long getPriceCents() {
        return priceCents;
    }

    public String getCurrency() {
        return currency;
    }

    public void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    // ---------------------------------------------------------------- server calls

    /**
     * Blocking; call it off the event thread. Returns null when the server's token was kept, else an
     * error code: the server's, "offline", "tls" or "invalid_token".
     */
    public String activate(String key) {
        boolean wasValid = isValid();
        String err;
        synchronized (netLock) {
            // Loads first, so deviceId exists for verifyForDevice and the watermark for
            // deviceBody.
            loadStore();
            JSONObject body = deviceBody();
            body.put("key", key);
            // Registers the key of the X-WDM-Sig signature with the server.
            body.put("requestId", DeviceFingerprint.getRequestId());
            try {
                err = accept(LicenseClient.postJson(PATH_ACTIVATE, body));
            } catch (Exception e) {
                err = errorCode(e);
            }
            if (err != null) {
                // A refused activation leaves the current license as it was.
                Status s = status;
                // Only the error changes; token and contact stay, so the state before the attempt
                // holds.
                status = new Status(s.token, s.contact, err);
                FileLogger.writeLine("Licence : activation refusée (" + err + ")");
            }
        }
        // Runs outside netLock, so listeners are queued without holding the lock.
        changed(wasValid, null);
        return err;
    }

    /** Re-validates with the server in the background; onDone, if any, then runs on the event thread. */
    public void refresh(final Runnable onDone) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                boolean wasValid = isValid();
                try {
                    validate();
                } catch (Throwable e) {
                    FileLogger.log(e);
                }
                changed(wasValid, onDone);
            }
        });
    }

    /**
     * Drops the token at once without waiting for a running exchange (the caller, on the event
     * thread, rebuilds its view right after); the store, the server and a new check follow in the
     * background.
     */
    public void deactivate() {
        boolean wasValid = isValid();
        final LicenseToken old = status.token;
        // Cleared before the worker runs, so the caller sees no license at once.
        status = new Status(null, Contact.NONE, null);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (netLock) {
                    loadStore();
                    // Set again: an activation that was running may have put a token back.
                    status = new Status(null, Contact.NONE, null);
                    // The stored token is wiped before the server call, so an unconfirmed
                    // deactivation still leaves nothing to restore after a restart.
                    store.token = "";
                    store.save();
                    if (old == null) {
                        return;
                    }
                    JSONObject body = deviceBody();
                    body.put("token", old.token);
                    try {
                        // Only a failure is logged; the answer is not read.
                        LicenseClient.postJson(PATH_DEACTIVATE, body);
                    } catch (Exception e) {
                        FileLogger.writeLine("Licence : désactivation non confirmée par le serveur (" + errorCode(e) + ")");
                    }
                }
            }
        });
        changed(wasValid, null);
        // Queued after the deactivation task, so this check sends no token and sends the request
        // id instead.
        refresh(null);
    }

    private void validate() {
        synchronized (netLock) {
            loadStore();
            LicenseToken held = status.token;
            JSONObject body = deviceBody();
            if (held != null) {
                body.put("token", held.token);
            } else {
                body.put("requestId", DeviceFingerprint.getRequestId());
            }
            String err;
            try {
                err = accept(LicenseClient.postJson(PATH_VALIDATE, body));
            } catch (LicenseClient.ServerException e) {
                err = e.error;
                // Only 5xx and 429 keep the held token under OFFLINE; any other server error is
                // handled as a refusal below.
                if (e.httpStatus >= 500 || e.httpStatus == 429) {
                    // Server trouble, not a verdict: the token keeps its grace period.
                    status = new Status(held, Contact.OFFLINE, err);
                    return;
                }
            } catch (Exception e) {
                status = new Status(held, Contact.OFFLINE, errorCode(e));
                return;
            }
            // accept also returns an error when the answer has no token that verifies, so such an
            // answer clears the token like a refusal.
            if (err != null) {
                // Refused: the token is no longer honoured, here or after a restart.
                status = new Status(null, Contact.REFUSED, err);
                store.token = "";
                store.save();
                FileLogger.writeLine("Licence : refusée par le serveur (" + err + ")");
            }
        }
    }

    /**
     * Keeps the answer's token if it verifies for this device; returns null then, else
     * "invalid_token". Runs under netLock.
     */
    private String accept(JSONObject answer) {
        Object raw = answer == null ? null : answer.get("token");
        // A missing answer, a missing token or a non-string token all give invalid_token.
        LicenseToken t = raw instanceof String ? verifyForDevice((String) raw) : null;
        if (t == null) {
            return "invalid_token";
        }
        status = new Status(t, Contact.OK, null);
        if (answer.get("price") instanceof Number) {
            priceCents = ((Number) answer.get("price")).longValue();
        }
        if (answer.get("currency") instanceof String) {
            currency = (String) answer.get("currency");
        }
        store.token = t.token;
        // The server's time, not the local clock: a clock set ahead by mistake must not push it.
        store.watermark = Math.max(store.watermark, t.server);
        store.save();
        return null;
    }

    private LicenseToken verifyForDevice(String raw) {
        byte[] publicKey;
        try {
            publicKey = LicenseConfig.getPublicKey();
        } catch (IllegalArgumentException e) {
            // A malformed key rejects every token, stored or new.
            FileLogger.writeLine("Licence : clé publique mal formée dans la configuration");
            return null;
        }
        LicenseToken t = LicenseToken.verify(raw, publicKey);
        // A validly signed token bound to another device is rejected.
        return t != null && t.deviceId.equals(deviceId) ? t : null;
    }

    /** Once, under netLock: the device id, the store, and the stored token if it still verifies. */
    private void loadStore() {
        // store doubles as the loaded flag; callers hold netLock, so two threads never load at
        // once.
        if (store != null) {
            return;
        }
        deviceId = DeviceFingerprint.getFingerprint();
        store = new LicenseStore(LicenseStore.getStoreFile(), deviceId);
        store.load();
        // A stored token that no longer verifies is ignored but stays in the store until the next
        // accept or wipe.
        LicenseToken t = store.token.isEmpty() ? null : verifyForDevice(store.token);
        if (t != null) {
            status = new Status(t, status.contact, status.error);
        }
    }

    /** The device's identifiers, sent with every request. */
    private JSONObject deviceBody() {
        JSONObject body = new JSONObject();
        body.put("fingerprint", DeviceFingerprint.getFingerprint());
        body.put("hardwareId", DeviceFingerprint.getHardwareId());
        body.put("os", DeviceFingerprint.getOsInfo());
        body.put("identifiers", DeviceFingerprint.collectIdentifiers());
        body.put("digest", ClassDigest.getDigest());
        // 0 before loadStore, otherwise the highest server time kept by accept.
        body.put("watermark", store == null ? 0 : store.watermark);
        return body;
    }

    private static String errorCode(Exception e) {
        if (e instanceof LicenseClient.ServerException) {
            return ((LicenseClient.ServerException) e).error;
        }
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof SSLException || c instanceof java.security.cert.CertificateException) {
                return "tls";
            }
        }
        return "offline";
    }

    /** The clock, never earlier than the last server time seen (a rolled-back clock gains nothing). */
    private long now() {
        // Epoch seconds, the unit of expiresAt, graceEnd and the watermark.
        long now = System.currentTimeMillis() / 1000L;
        LicenseStore s = store;
        return s == null ? now : Math.max(now, s.watermark);
    }

    private void changed(boolean wasValid, Runnable onDone) {
        // FreeMode.checkFreeLimit runs only when validity was lost.
        if (wasValid && !isValid()) {
            FreeMode.checkFreeLimit();
        }
        for (Runnable l : listeners) {
            SwingUtilities.invokeLater(l);
        }
        if (onDone != null) {
            SwingUtilities.invokeLater(onDone);
        }
    }
}
