/*
 * Keeps one of several unrelated payloads in two untyped fields, with `kind` selecting the role: a
 * cross-process file lock (7), a string-resource lookup (11), a two-value bounds printout (5),
 * colour stops (1), or, from the default `Context` constructor, an encrypted billing store. The
 * store keeps one JSON state in an AtomicFile, sealed with an AES-GCM key held in the Android
 * keystore. `writeState` encrypts and `readState` decrypts it. `getOrCreateIdentity` must create
 * the state before `saveSnapshot` can succeed. The entitlement readers trust a saved snapshot's
 * server time only while the device has not rebooted since it was received, except for lifetime
 * purchases. Every state access holds the class-wide monitor.
 */
package app.aurora;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.rating.BillingVerifier;


public final class EntitlementReader {

    // Selects which role this instance plays; the constructors set it.
    public final int kind;
    /**
     * Lock role: the FileChannel; store role: the AtomicFile; resource role: the Resources; colour
     * role: an int[] of colours; bounds role: the lower value.
     */
    public final Object primary;
    /**
     * Lock role: the FileLock; store role: the application Context; resource role: the package
     * name; colour role: a float[] of positions, one per colour; bounds role: the upper value.
     */
    public final Object secondary;

    /**
     * Stores the three values as given, with no checks, so the caller must pass objects of the
     * types that `kind`'s methods cast to.
     */
    public EntitlementReader(int kind, Object primary, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * `channel.lock()` blocks until no other process holds the file, then returns a kind-7
     * instance owning the channel and lock, which the caller must pass to `releaseLock`. On
     * failure it undoes whatever was opened and returns null, so callers must handle null.
     */
    public static EntitlementReader acquireProcessLock(Context context) {
        FileChannel channel = null;
        FileLock lock = null;
        try {
            File file = new File(context.getFilesDir(), "generatefid.lock");
            channel = new RandomAccessFile(file, "rw").getChannel();
            // Throws OverlappingFileLockException if this JVM already holds a lock on the file;
            // that case is caught below like any I/O error.
            lock = channel.lock();
            return new EntitlementReader(7, channel, lock);
        } catch (IOException | Error | OverlappingFileLockException e) {
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e);
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e2) {
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e3) {
                }
            }
            return null;
        }
    }
    
    /**
     * Looks up the single AES key under a fixed alias. When the key is missing, it is created only
     * if `bl` is true; otherwise IOException is thrown. `readState` passes false, because a new
     * key could not decrypt existing data, while `writeState` passes true.
     */
    public static SecretKey billingKey(boolean bl) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);
        if (!keyStore.containsAlias("aurora.billing.installation.v1")) {
            if (!bl) {
                throw new IOException("Billing key unavailable");
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 is encrypt plus decrypt. GCM with no padding must match the
            // "AES/GCM/NoPadding" transformation used by `readState` and `writeState`.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("aurora.billing.installation.v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build();
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        }
        return (SecretKey)keyStore.getKey("aurora.billing.installation.v1", null);
    }
    
    /**
     * Returns true only when the stored snapshot's pro kind is exactly "subscription" and
     * `getEntitlement` reports it enabled. A missing "pro" object or any other exception yields
     * false.
     */
    public boolean hasActiveSubscription() {
        try {
            synchronized (EntitlementReader.class) {
                JSONObject stateOrNull = readState();
                if (stateOrNull != null && stateOrNull.has("snapshot")) {
                    if ("subscription".equals(stateOrNull.getJSONObject("snapshot").getJSONObject("pro").optString("kind"))) {
                        return getEntitlement().enabled;
                    }
                }
                return false;
            }
        } catch (Exception unused) {
            return false;
        }
    }
    
    /**
     * Builds the feature set from the snapshot's legacy names, then adds every AlertType if the
     * pro entitlement holds. The catch returns the set built so far, so a failure after the legacy
     * loop still returns the legacy features.
     */
    public EnumSet getActiveFeatures() {
        EnumSet none = EnumSet.noneOf(AlertType.class);
        try {
            synchronized (EntitlementReader.class) {
                JSONObject fromObject = this.readState();
                if (fromObject != null && fromObject.has("snapshot")) {
                    JSONObject snapshot = fromObject.getJSONObject("snapshot");
                    // The snapshot is passed to the verifier before any field is read, so a throw
                    // here leaves the set empty.
                    BillingVerifier.verify(snapshot);
                    JSONArray legacyFeatures = snapshot.getJSONArray("legacy_features");

                    // Unknown names are ignored, and duplicate names just re-add the same
                    // constant.
                    for (int i = 0; i < legacyFeatures.length(); i++) {
                        if ("local_welvabex".equals(legacyFeatures.getString(i))) {
                            none.add(AlertType.LOCAL_WELVABEX);
                        }
                        if ("kp_alerts".equals(legacyFeatures.getString(i))) {
                            none.add(AlertType.KP_ALERTS);
                        }
                        if ("solar_wind_alerts".equals(legacyFeatures.getString(i))) {
                            none.add(AlertType.SOLAR_WIND_ALERTS);
                        }
                        if ("forecast_27_days".equals(legacyFeatures.getString(i))) {
                            none.add(AlertType.FORECAST_27_DAYS);
                        }
                    }

                    JSONObject pro = snapshot.getJSONObject("pro");
                    if (pro.getBoolean("active")) {
                        // elapsedRealtime restarts at boot, so after a reboot this difference can
                        // be negative.
                        long elapsedDelta = SystemClock.elapsedRealtime() - fromObject.getLong("received_elapsed");
                        // A missing received_boot reads as -2, which never equals a readable boot
                        // count (at least 0), so such snapshots are untrusted.
                        boolean isTrusted =
                                this.getBootCount() >= 0 && fromObject.optInt("received_boot", -2) == this.getBootCount() && elapsedDelta >= 0L;
                        if ("lifetime".equals(pro.getString("kind")) || isTrusted) {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Estimated current server time: server_time plus the time elapsed
                            // since receipt, floored at zero. For example, a server_time of T ms
                            // and 90,000 ms elapsed gives T + 90,000.
                            long received = format.parse(snapshot.getString("server_time")).getTime() + Math.max(0L, elapsedDelta);
                            String string = pro.getString("kind");
                            Locale locale = Locale.ROOT;
                            // Upper-casing with Locale.ROOT maps "subscription" to kind 2 and
                            // "lifetime" to 3; "active" maps to state 2.
                            int inputKind = parseKind(string.toUpperCase(locale));
                            int inputState = parseState(pro.getString("state").toUpperCase(locale));
                            long parsedVerifiedAt = format.parse(pro.getString("verified_at")).getTime();
                            // A null expiry becomes 0, which can never exceed `received`, so a
                            // subscription without an expiry is never entitled.
                            long expiresAt = pro.isNull("expires_at") ? 0L : format.parse(pro.getString("expires_at")).getTime();

                            // An unrecognized kind or state aborts the evaluation.
                            if (inputKind == 0) {
                                // `throw null` raises a NullPointerException, which reaches the
                                // outer catch.
                                throw null;
                            }
                            if (inputState == 0) {
                                throw null;
                            }
                            // Copied before the loop so that features added inside the loop do not
                            // change this membership test.
                            Set legacy = Collections.unmodifiableSet(none.isEmpty() ? EnumSet.noneOf(AlertType.class)
                                    : EnumSet.copyOf((Collection) none));
                            // Lifetime (3) needs state ACTIVE (2). Subscription (2) needs an
                            // expiry after `received` and a state of ACTIVE, IN_GRACE_PERIOD or
                            // CANCELED (2, 3 or 4). NONE (1) never qualifies. Each also needs a
                            // positive verified_at no later than `received`.
                            for (AlertType feature : AlertType.values()) {
                                // The entitlement test does not depend on the feature, so either
                                // every AlertType is added or only the legacy ones are.
                                if (parsedVerifiedAt > 0L && received >= parsedVerifiedAt
                                        && (inputKind == 3 ? inputState == 2
                                        : inputKind == 2 && expiresAt > received
                                        && (inputState == 2 || inputState == 3 || inputState == 4))
                                        || legacy.contains(feature)) {
                                    none.add(feature);
                                }
                            }
                        }
                    }
                    return none;
                }
                return none;
            }
        } catch (Exception ignored) {
            return none;
        }
    }
    
    /**
     * Reads the global boot_count setting through the stored Context. It returns -1 when the
     * setting is absent or the read fails, and the trust checks treat -1 as untrusted.
     */
    public int getBootCount() {
        try {
            return Settings.Global.getInt(((Context)this.secondary).getContentResolver(), "boot_count", -1);
        } catch (Exception ignored) {
            return -1;
        }
    }
    
    /**
     * Returns a separate parsed copy of the stored checkout, or null when there is no state or no
     * checkout.
     */
    public JSONObject getCheckout() throws JSONException {
        synchronized (EntitlementReader.class) {
            JSONObject stateOrNull = this.readState();
            return stateOrNull != null && stateOrNull.has("checkout")
                    ? new JSONObject(stateOrNull.getJSONObject("checkout").toString()) : null;
        }
    }
    
    /**
     * Creates the identity first, so `readState` cannot return null here. A null argument removes
     * the checkout; otherwise it is replaced. The whole state is then re-encrypted and written.
     */
    public void setCheckout(JSONObject jSONObject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (EntitlementReader.class) {
            getOrCreateIdentity();
            JSONObject readState = readState();
            if (jSONObject == null) {
                readState.remove("checkout");
            } else {
                readState.put("checkout", jSONObject);
            }
            writeState(readState);
        }
    }

    /**
     * Clears the checkout only when its "attempt" equals `attempt`, so a newer checkout is left
     * alone. `attempt` must be non-null. The nested calls re-enter the same monitor, which Java
     * allows.
     */
    public void clearCheckoutForAttempt(String attempt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (EntitlementReader.class) {
            JSONObject checkout = this.getCheckout();
            if (checkout != null) {
                if (attempt.equals(checkout.optString("attempt"))) {
                    this.setCheckout(null);
                }
            }
        }
    }
    
    /**
     * Resource role only. An identifier of 0 means no string with that name exists in the stored
     * package, and then null is returned.
     */
    public String getStringResource(String str) {
        int identifier = ((Resources)this.primary).getIdentifier(str, "string", (String)this.secondary);
        if (identifier == 0) {
            return null;
        } else {
            return ((Resources)this.primary).getString(identifier);
        }
    }

    /**
     * Returns the entitlement flag together with a duration. For an entitled non-lifetime purchase
     * the duration is the milliseconds until expiry, floored at 1; for example, an expiry
     * 3,600,000 ms past `trustedNow` gives 3,600,000. Otherwise it is Long.MAX_VALUE.
     */
    public TimedFlag getEntitlement() {
        try {
            synchronized (EntitlementReader.class) {
                JSONObject stateOrNull = this.readState();
                if (stateOrNull != null && stateOrNull.has("snapshot")) {
                    JSONObject snapshot = stateOrNull.getJSONObject("snapshot");
                    BillingVerifier.verify(snapshot);
                    JSONObject pro = snapshot.getJSONObject("pro");
                    if (pro.getBoolean("active")) {
                        long elapsedDelta = SystemClock.elapsedRealtime() - stateOrNull.getLong("received_elapsed");
                        boolean lifetime = "lifetime".equals(pro.getString("kind"));
                        // A lifetime purchase skips the reboot check. Otherwise the snapshot must
                        // come from the current boot and time must not have run backwards.
                        boolean rebootTrusted = lifetime || this.getBootCount() >= 0
                                && stateOrNull.optInt("received_boot", -2) == this.getBootCount()
                                && elapsedDelta >= 0L;
                        if (rebootTrusted) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // For a trusted lifetime purchase, a negative delta is clamped to 0,
                            // so the server time is used unchanged.
                            long trustedNow = sdf.parse(snapshot.getString("server_time")).getTime()
                                    + Math.max(0L, elapsedDelta);
                            long expiry = pro.isNull("expires_at")
                                    ? 0L
                                    : sdf.parse(pro.getString("expires_at")).getTime();
                            String string = pro.getString("kind");
                            Locale locale = Locale.ROOT;
                            int kind = parseKind(string.toUpperCase(locale));
                            int entitlementState = parseState(pro.getString("state").toUpperCase(locale));
                            long verifiedAt = sdf.parse(pro.getString("verified_at")).getTime();
                            Set legacyFeatures = Collections.EMPTY_SET;

                            // An unrecognized kind or state aborts the evaluation.
                            if (kind == 0) {
                                throw null;
                            }
                            if (entitlementState == 0) {
                                throw null;
                            }
                            Collections.unmodifiableSet(legacyFeatures.isEmpty() ? EnumSet.noneOf(AlertType.class)
                                    : EnumSet.copyOf(legacyFeatures));
                            // The same rule as in `getActiveFeatures`: ACTIVE lifetime, or an
                            // unexpired subscription in states 2 to 4, with verified_at positive
                            // and not in the future.
                            boolean entitled = verifiedAt > 0L && trustedNow >= verifiedAt
                                    && (kind == 3 ? entitlementState == 2
                                    : kind == 2 && expiry > trustedNow
                                    && (entitlementState == 2 || entitlementState == 3 || entitlementState == 4));
                            return new TimedFlag(entitled && !lifetime ? Math.max(1L, expiry - trustedNow) : Long.MAX_VALUE,
                                    entitled);
                        }
                    }
                }
                // Reached with no state, no snapshot, an inactive pro object, or an untrusted
                // snapshot.
                return new TimedFlag(Long.MAX_VALUE, false);
            }
        } catch (Exception ignored) {
            return new TimedFlag(Long.MAX_VALUE, false);
        }
    }
    
    /**
     * On first use, writes a new state with a random installation id and secret. Every call then
     * checks both values against strict lowercase formats and throws IOException if either does
     * not match, including values read from an existing file.
     */
    public StringPair getOrCreateIdentity() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (EntitlementReader.class) {
            JSONObject state = readState();
            if (state == null) {
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                StringBuilder builder = new StringBuilder();
                for (byte b : secret) {
                    // Masking with 255 stops sign extension: byte -128 becomes 128 and prints
                    // "80", so 32 bytes always give 64 hex characters.
                    builder.append(String.format(Locale.ROOT, "%02x", b & 255));
                }
                state = new JSONObject()
                        .put("installation_id", UUID.randomUUID().toString())
                        .put("installation_secret", builder.toString());
                writeState(state);
            }
            String string = state.getString("installation_id");
            String string2 = state.getString("installation_secret");
            // The id must be a lowercase version-4 UUID, the form UUID.randomUUID().toString()
            // produces. The secret must be exactly 64 lowercase hex characters.
            if (!string.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}") || !string2.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid billing identity");
            }
            return new StringPair(string, string2);
        }
    }
    
    // Stored layout: version byte 1, 12-byte IV, then the AES-GCM ciphertext.
    public JSONObject readState() {
        // Returns null only when neither the file nor its ".bak" backup exists.
        // AtomicFile.openRead restores the backup left by an interrupted write.
        try {
            AtomicFile file = (AtomicFile) this.primary;
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
                return null;
            }
            byte[] bytes;
            try (InputStream stream = file.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                while (true) {
                    int read = stream.read(chunk);
                    if (read == -1) {
                        break;
                    }
                    // Caps the file at 65,536 bytes before buffering more.
                    if (buffer.size() + read > 65536) {
                        throw new IOException("Billing state too large");
                    }
                    buffer.write(chunk, 0, read);
                }
                bytes = buffer.toByteArray();
            }
            // 1 version byte, 12 IV bytes and a 16-byte GCM tag total 29, so at least 30 bytes are
            // needed for any ciphertext.
            if (bytes.length < 30 || bytes[0] != 1) {
                throw new IOException("Invalid billing state");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 decrypts, using the IV from bytes 1 to 12 and a 128-bit tag. The key is not
            // created here, so a missing key fails.
            cipher.init(2, billingKey(false), new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 1, 13)));
            Charset charset = StandardCharsets.UTF_8;
            // This AAD must equal the one in `writeState`. Otherwise, or if any byte was altered,
            // doFinal fails authentication.
            cipher.updateAAD("aurora.billing.installation.v1".getBytes(charset));
            return new JSONObject(new String(cipher.doFinal(bytes, 13, bytes.length - 13), charset));
        } catch (Throwable undeclared) {
            // Rethrows the original exception unchanged even though the method declares none.
            // Callers therefore see IOException or crypto errors as-is, which is why several
            // readers catch Exception.
            throw sneakyThrow(undeclared);
        }
    }
    
    /**
     * Lock role only: releases the lock before closing its channel. An I/O error is logged, not
     * thrown.
     */
    public void releaseLock() {
        try {
            ((FileLock)this.secondary).release();
            ((FileChannel)this.primary).close();
        }
        catch (IOException cause) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", cause);
        }
    }
    
    /**
     * Verifies the snapshot before taking the monitor, then stores it with the current elapsed
     * time and boot count, which the entitlement readers use for their trust checks. If no state
     * exists it throws IOException, so `getOrCreateIdentity` must run first. Afterwards, a
     * nanosecond revision is written to preferences so the stored value changes on every save.
     */
    public void saveSnapshot(final JSONObject jsonObject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        BillingVerifier.verify(jsonObject);
        synchronized (EntitlementReader.class) {
            final JSONObject state = readState();
            if (state != null) {
                state.put("snapshot", jsonObject);
                state.put("received_elapsed", SystemClock.elapsedRealtime());
                state.put("received_boot", getBootCount());
                writeState(state);
                AppPrefs.getInstance((Context)this.secondary);
                AppPrefs.getPrefs().edit().putLong("pro_access_revision", SystemClock.elapsedRealtimeNanos()).apply();
                return;
            }
            throw new IOException("Missing billing identity");
        }
    }
    
    /**
     * Never creates an identity; returns null when no state file exists.
     */
    public String getInstallationId() throws JSONException {
        synchronized (EntitlementReader.class) {
            final JSONObject state = readState();
            if (state == null) {
                return null;
            }
            return state.getString("installation_id");
        }
    }
    
    /**
     * Returns a separate copy of the snapshot, or null when there is none.
     */
    public JSONObject getSnapshot() throws JSONException {
        synchronized (EntitlementReader.class) {
            final JSONObject state = readState();
            return (state != null && state.has("snapshot")) ? new JSONObject(state.getJSONObject("snapshot").toString()) : null;
        }
    }
    
    @Override
    public String toString() {
        // Only kind 5 gets the custom form; for example, 2 and 9 print "Bounds{lower=2 upper=9}".
        if (this.kind != 5) {
            return super.toString();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("Bounds{lower=");
        sb.append(this.primary);
        sb.append(" upper=");
        sb.append(this.secondary);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Mode 1 encrypts with a keystore-chosen IV, creating the key if needed. The file is written
     * as version byte 1, then the IV, then the ciphertext with its tag. finishWrite commits the
     * new file; failWrite discards a partial one and keeps the previous state.
     */
    public void writeState(JSONObject state) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        AtomicFile file = (AtomicFile) this.primary;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, billingKey(true));
        Charset charset = StandardCharsets.UTF_8;
        cipher.updateAAD("aurora.billing.installation.v1".getBytes(charset));
        byte[] encrypted = cipher.doFinal(state.toString().getBytes(charset));
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(1);
            // `readState` takes exactly 12 IV bytes, so this layout relies on the keystore's
            // 12-byte GCM IV.
            stream.write(cipher.getIV());
            stream.write(encrypted);
            file.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            throw e;
        }
    }

    /**
     * The unused boolean only distinguishes this constructor from the (int, Object, Object) form;
     * the values are stored unchecked.
     */
    public EntitlementReader(Object secondary, Object primary, int kind, boolean unused) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Kind 11 keeps the Resources and the package name that owns a fixed resource id. Any other
     * kind becomes the billing store: an AtomicFile in the no-backup files directory plus the
     * application Context.
     */
    public EntitlementReader(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 11: {
                Objects.requireNonNull(context);
                Resources resources = context.getResources();
                this.primary = resources;
                this.secondary = resources.getResourcePackageName(2131951708);
                return;
            }
            default:
                this.secondary = context.getApplicationContext();
                this.primary = new AtomicFile(new File(context.getNoBackupFilesDir(), "pro-installation.bin"));
                return;
        }
    }

    /**
     * Copies `colors` into an int[] and `positions` into a float[] by index. `positions` needs at
     * least as many entries as `colors`, and null entries fail on unboxing.
     */
    public EntitlementReader(ArrayList colors, ArrayList positions) {
        this.kind = 1;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = (Integer) colors.get(i);
            ((float[]) this.secondary)[i] = (Float) positions.get(i);
        }
    }

    /**
     * Two stops, at 0 and 1.
     */
    public EntitlementReader(int startColor, int endColor) {
        this.kind = 1;
        this.primary = new int[]{startColor, endColor};
        this.secondary = new float[]{0.0F, 1.0F};
    }

    /**
     * Three evenly spaced stops, with the centre colour at 0.5.
     */
    public EntitlementReader(int startColor, int centerColor, int endColor) {
        this.kind = 1;
        this.primary = new int[]{startColor, centerColor, endColor};
        this.secondary = new float[]{0.0F, 0.5F, 1.0F};
    }

    // Snapshot "kind" and "state" names as numbers from 1, in the server's order; 0 = unknown.
    private static final List<String> KINDS = Arrays.asList("NONE", "SUBSCRIPTION", "LIFETIME");
    private static final List<String> STATES = Arrays.asList(
            "PENDING", "ACTIVE", "IN_GRACE_PERIOD", "CANCELED", "ON_HOLD", "PAUSED", "EXPIRED");

    /**
     * indexOf plus 1 gives "LIFETIME" → 3, and an unknown name → -1 + 1 = 0.
     */
    static int parseKind(String name) {
        return KINDS.indexOf(name) + 1;
    }

    /**
     * For example, "ACTIVE" → 2, "CANCELED" → 4, "EXPIRED" → 7, and anything unlisted → 0.
     */
    static int parseState(String name) {
        return STATES.indexOf(name) + 1;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write `throw sneakyThrow(...)`.
        throw (T) thrown;
    }
}
