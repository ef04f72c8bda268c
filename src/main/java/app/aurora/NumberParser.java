/*
 * Validates raw feed responses into semicolon-joined field strings, maps errors and purchase
 * results to localized messages, binds and sizes widget text, and keeps per-installation repeat
 * flags plus saved night and solar state in SharedPreferences. Feed bodies enter through
 * parseFeedBody, which dispatches by key to a format-specific parser. Most of those parsers end in
 * validateFields, which splits the record with splitResponseFields and range-checks each field
 * with parseRangedNumber or parseInteger, throwing IllegalArgumentException on any bad value.
 * Every repeat-flag read goes through getRepeatPreferences, which wipes the stored flags whenever
 * the SHA-256 digest of the installation token changes. The night and solar load and save methods
 * are static synchronized, so they share one class-wide lock.
 */
package app.aurora;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import com.google.android.play.core.integrity.IntegrityServiceException;
import com.welvabex.auroraalerts.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.InputSource;

public abstract class NumberParser {
  /**
   * For each index from TextUtil.values(2), removes the named setting and puts it back as "1" or
   * "0" only when a verified value exists and no pending flag is stored, so while a pending flag
   * exists the key stays absent from the map.
   */
  public static void putRepeatFlags(Context appContext, LinkedHashMap<String, String> settings) {
    int[] indices = TextUtil.values(2);
    for (int index : indices) {
      String name = KeyNames.forIndex(index);
      // The removal is unconditional, so an unverified or pending index ends up with no entry at
      // all.
      settings.remove(name);
      Boolean local = getVerifiedRepeatValue(appContext, index);
      if (local != null && getPendingRepeatFlag(appContext, index) == null)
        settings.put(name, local ? "1" : "0");
    }
  }

  /**
   * Returns null unless the index is marked verified and a value is stored; the false default of
   * the final read is never used because contains was checked first.
   */
  public static Boolean getVerifiedRepeatValue(Context appContext, int index) {
    SharedPreferences prefs = getRepeatPreferences(appContext);
    if (!prefs.getBoolean(repeatKey(index, "verified"), false) ||
        !prefs.contains(repeatKey(index, "value")))
      return null;
    return prefs.getBoolean(repeatKey(index, "value"), false);
  }

  /**
   * Validates a raw feed body by key and returns the string to store. For kp, ovation, sun, bz,
   * speed and the weather keys this is a normalized semicolon record; for kp27, kp3, kp3_8 and
   * kp3_json it is the body itself once the parse call returns. An unknown key returns the trimmed
   * body unchecked. Failures surface as IllegalArgumentException or as rethrown checked
   * exceptions.
   */
  public static String parseFeedBody(String key, String body) {
    if (body == null || body.trim().isEmpty())
      throw new IllegalArgumentException("Empty body");
    switch (key) {
      case "kp":
        {
          // Only the last line is validated: a body "a;b\n3;4\n" is trimmed, so its last line is
          // "3;4", which is checked as two values in 0..9.
          String[] trimmedLines = body.trim().split("\\r?\\n");
          return validateFields(200, trimmedLines[trimmedLines.length - 1]);
        }
      case "kp27":
        // The parsed chart is discarded and the raw, untrimmed body is stored.
        parseOutlook(body);
        return body;
      case "kp3":
        // 7 or 8 events per day make parseForecast require 24 or 27 fields.
        parseForecast(7, body);
        return body.trim();
      case "kp3_8":
        parseForecast(8, body);
        return body.trim();
      case "kp3_json":
        KpForecast.parse(body);
        return body;
      case "ovation":
        {
          // Only the first line is used; limit 2 avoids splitting the rest of the body.
          String first = body.split("\\r?\\n", 2)[0];
          // Limit -1 keeps trailing empty fields, so their count and positions survive the rejoin.
          String[] ovationFields = first.split(";", -1);
          if (ovationFields.length < 2) throw new IllegalArgumentException("Incomplete response");
          // Both leading values are rounded to whole percentages first, so "42.6" becomes "43" and
          // passes the integer check in validateFields(100).
          ovationFields[0] =
              String.valueOf(Math.round(parseRangedNumber(ovationFields[0], 0, 100)));
          ovationFields[1] =
              String.valueOf(Math.round(parseRangedNumber(ovationFields[1], 0, 100)));
          StringBuilder ovationBuilder = new StringBuilder();
          if (ovationFields.length > 0) {
            ovationBuilder.append(ovationFields[0]);
            for (int i = 1; i < ovationFields.length; i++) {
              ovationBuilder.append(";").append(ovationFields[i]);
            }
          }
          String payload = ovationBuilder.toString();
          // Code 100 re-splits and trims every field and requires the first two to be integers in
          // 0..100.
          return validateFields(100, payload);
        }
      case "weather":
        return parseWeatherXml(body, false);
      case "weather_hourly":
        return parseWeatherXml(body, true);
      case "sun":
        // Only the first line is kept, and code 300 needs at least six fields in it.
        String first = body.split("\\r?\\n", 2)[0];
        return validateFields(300, first);
      case "bz":
        // bz takes the bz_gsm and bt columns and speed takes the density and speed columns, each
        // from the last row of the JSON table.
        return parseWindSpeed(body, "bz_gsm", "bt");
      case "speed":
        return parseWindSpeed(body, "density", "speed");
      default:
        return body.trim();
    }
  }

  /**
   * Matches a BillingRequestException first by its detail string and then by its code. An
   * IntegrityServiceException maps to the Play services message. Other exceptions are matched by
   * exact message text, then by type. A null error or an unmatched one gives the unexpected-error
   * text.
   */
  public static String describeError(Context appContext, Exception err) {
    int messageRes;
    if (err instanceof BillingRequestException) {
      BillingRequestException requestError = (BillingRequestException) err;
      switch (requestError.detail) {
        case "invalid_integrity_token":
        case "integrity_rejected":
          messageRes = R.string.play_services_unavailable;
          break;
        case "integrity_not_configured":
          messageRes = R.string.install_integrity_config;
          break;
        case "installation_conflict":
          messageRes = R.string.install_access_conflict;
          break;
        case "no_active_purchase":
          messageRes = R.string.purchase_verification_failed;
          break;
        case "invalid_purchase":
          messageRes = R.string.purchase_token_invalid;
          break;
        case "purchase_already_bound":
          messageRes = R.string.purchase_bound_elsewhere;
          break;
        case "purchase_account_mismatch":
          messageRes = R.string.purchase_account_mismatch;
          break;
        case "purchase_identity_required":
          messageRes = R.string.purchase_identity_required;
          break;
        case "restore_conflict":
          messageRes = R.string.restore_conflict;
          break;
        default:
          // Unknown details fall back on the code: 429, 401 and any code of 500 or above have
          // fixed messages. Any other code, such as 404, is returned directly inside the
          // request-error text.
          if (requestError.code == 429)
            messageRes = R.string.too_many_requests;
          else if (requestError.code == 401)
            messageRes = R.string.unauthorized_purchase;
          else if (requestError.code >= 500)
            messageRes = R.string.service_unavailable;
          else return appContext.getString(R.string.request_error_code, requestError.code);
      }
    }
    else if (err instanceof IntegrityServiceException)
      messageRes = R.string.play_services_unavailable;
    else if (err != null) {
      String message = err.getMessage();
      // This check must come before the IOException branch: SocketTimeoutException is itself an
      // IOException and would otherwise get the no-connection message.
      if ("Restore timed out".equals(message) || err instanceof SocketTimeoutException)
        messageRes = R.string.restore_timed_out;
      else if ("Billing query timed out".equals(message) ||
               "Billing query failed".equals(message) ||
               "Billing connection timed out".equals(message) ||
               "Billing unavailable".equals(message))
        messageRes = R.string.billing_query_failed;
      else if ("Too many purchases".equals(message))
        messageRes = R.string.too_many_play_purchases;
      else if (err instanceof IOException)
        messageRes = R.string.no_connection;
      else messageRes = R.string.unexpected_error;
    } else messageRes = R.string.unexpected_error;
    return appContext.getString(messageRes);
  }

  /**
   * Rejects a null, blank or "UNDEFINED" body, a body over 65536 characters, more than 256 fields
   * or fewer than expected fields. Otherwise returns the fields trimmed.
   */
  public static String[] splitResponseFields(int expected, String body) {
    if (body == null || body.trim().isEmpty() || "UNDEFINED".equals(body.trim()))
      throw new IllegalArgumentException("No data");
    if (body.length() > 64 * 1024)
      throw new IllegalArgumentException("Response fields too large");
    // A positive limit keeps trailing empty fields and caps the array at 257 entries, so any
    // record with more than 256 fields lands exactly on the next check.
    String[] responseFields = body.trim().split(";", 257);
    if (responseFields.length > 256)
      throw new IllegalArgumentException("Too many response fields");
    if (responseFields.length < expected)
      throw new IllegalArgumentException("Incomplete response");
    // Fields are trimmed after the split, so " 3 ; 4 " gives "3" and "4".
    for (int i = 0; i < responseFields.length; i++) {
      responseFields[i] = responseFields[i].trim();
    }
    return responseFields;
  }

  /**
   * Fills the widget's time, update-time and footer texts, builds one combined content description
   * for the root, and sets fixed text sizes divided by the font scale.
   */
  public static void bindWidgetText(Context appContext, RemoteViews views, String value, long timestamp,
                                    String buttonText, String error) {
    // A dash is shown when the timestamp is zero or negative.
    String timeText = "—";
    if (timestamp > 0) {
      timeText = DateFormat.getTimeFormat(appContext).format(new Date(timestamp));
    }
    views.setTextViewText(R.id.w_time, value);
    views.setTextViewText(R.id.w_updated_time, timeText);
    views.setTextViewText(R.id.w_footer_text, buttonText == null ? "" : buttonText);
    // The footer is hidden, not shown empty, when there is no button text.
    views.setViewVisibility(
        R.id.w_footer_text, buttonText == null ? android.view.View.GONE : android.view.View.VISIBLE);
    views.setContentDescription(R.id.w_updated_time,
                                appContext.getString(R.string.updated_at, timeText));
    StringBuilder desc = new StringBuilder();
    // The error and the value, each with its ". " separator, go to TextUtil.appendParts; the
    // update time and any button text are appended after them.
    TextUtil.appendParts(desc, error, ". ", value, ". ");
    desc.append(appContext.getString(R.string.updated_at, timeText));
    if (buttonText != null) desc.append(". ").append(buttonText);
    views.setContentDescription(R.id.widget_root, desc.toString());
    int[] ids = {R.id.w_value, R.id.w_unit, R.id.w_footer_text, R.id.w_time, R.id.w_updated_time};
    for (int id : ids) {
      // Sizes in sp: 14 for the value, 12 for the unit, 10 for the time, and 11 for the footer and
      // the update time.
      float size = id == R.id.w_value ? 14f
                                      : (id == R.id.w_unit ? 12f
                                                           : (id == R.id.w_time ? 10f : 11f));
      // Dividing by a font scale of at least 1 cancels enlargement while leaving smaller scales
      // alone; at scale 1.3 the 14sp value is set to about 10.77sp.
      views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP,
                                size / Math.max(1f, appContext.getResources().getConfiguration().fontScale));
    }
  }

  /**
   * Accepts only whole numbers in 0..max, so "7.0" gives 7 and "7.5" throws; the cast is exact
   * because the range was checked first.
   */
  public static int parseInteger(int max, String value) {
    double number = parseRangedNumber(value, 0, max);
    if (number != Math.rint(number)) throw new IllegalArgumentException("Expected integer");
    return (int) number;
  }

  /**
   * Index 1 maps to LOCAL and 2 to KP, so repeatKey(2, "pending") is "repeat_KP_pending"; any
   * other index throws NullPointerException.
   */
  public static String repeatKey(int index, String name) {
    String prefix;
    if (index == 1) prefix = "LOCAL";
    else if (index == 2) prefix = "KP";
    else throw new NullPointerException();
    return "repeat_" + prefix + "_" + name;
  }

  /**
   * Reads the per-location night snapshot and overlays Kp data from the shared snapshot; a missing
   * key is parsed from "{}".
   */
  public static synchronized KpSnapshot loadNightSettings(Context appContext, String locationId) {
    SharedPreferences prefs =
        SettingsUtils.getPreferences(appContext);
    KpSnapshot state = KpSnapshot.fromJson(prefs.getString("night.".concat(locationId), "{}"));
    KpSnapshot shared =
        KpSnapshot.fromJson(prefs.getString("night.kp", "{}"));
    // Take the shared Kp data when it is at least as new as the per-location copy.
    if (shared.kpTimestamp >= state.kpTimestamp) {
      // Only the Kp entries, the timestamp and the failure flag are copied; every other field
      // keeps its per-location value.
      state.kpEntries = shared.kpEntries;
      state.kpTimestamp = shared.kpTimestamp;
      state.kpFailed = shared.kpFailed;
    }
    return state;
  }

  /**
   * Parses a trimmed double and requires min <= value <= max, both bounds inclusive. NaN and
   * infinities are rejected explicitly because Double.parseDouble accepts "NaN" and "Infinity" and
   * NaN fails neither comparison.
   */
  public static double parseRangedNumber(String value, double min, double max) {
    if (value == null) throw new IllegalArgumentException("Missing number");
    double number;
    try { number = Double.parseDouble(value.trim()); }
    catch (NumberFormatException numberError) {
      // Only the message is kept, so callers see a plain IllegalArgumentException without the
      // original cause.
      throw new IllegalArgumentException("Invalid number");
    }
    if (Double.isNaN(number) || Double.isInfinite(number) || number < min || number > max)
      throw new IllegalArgumentException("Number outside range");
    return number;
  }

  /**
   * Parses an outlook table. Blank lines and lines starting with # or : are skipped. Each data row
   * needs six whitespace-separated columns: a strictly increasing US-locale date, two numbers in
   * 0..10000 and an integer Kp in 0..9. At most 27 rows are allowed, and the method returns the Kp
   * levels with their date labels.
   */
  public static ChartResult parseOutlook(String body) {
    if (body == null) throw new IllegalArgumentException("Missing outlook");
    ArrayList<Integer> kpValues = new ArrayList<>();
    ArrayList<String> rowLabels = new ArrayList<>();
    SimpleDateFormat outlookDate = new SimpleDateFormat("yyyy MMM dd", Locale.US);
    // Strict parsing rejects impossible dates, such as a thirtieth of February, instead of rolling
    // them into the next month.
    outlookDate.setLenient(false);
    long previousDate = Long.MIN_VALUE;
    for (String rawRow : body.split("\\r?\\n")) {
      String rowText = rawRow.trim();
      if (rowText.isEmpty() || rowText.startsWith("#") || rowText.startsWith(":")) continue;
      String[] columns = rowText.split("\\s+");
      // The row count is checked before the add, so a 28th data row throws.
      if (columns.length != 6 || kpValues.size() >= 27)
        throw new IllegalArgumentException("Invalid outlook row");
      if (!columns[0].matches("\\d{4}") || !columns[1].matches("[A-Za-z]{3}") || !columns[2].matches("\\d{1,2}"))
        throw new IllegalArgumentException("Invalid date fields");
      String rowDate = columns[0] + " " + columns[1] + " " + columns[2];
      ParsePosition position = new ParsePosition(0);
      Date parsed = outlookDate.parse(rowDate, position);
      // The position check rejects text the formatter left unread, and the ordering check rejects
      // duplicate or backward days.
      if (parsed == null || position.getIndex() != rowDate.length() ||
          parsed.getTime() <= previousDate)
        throw new IllegalArgumentException("Invalid outlook date");
      previousDate = parsed.getTime();
      // Columns 3 and 4 are only range-checked; their values are not kept.
      parseRangedNumber(columns[3], 0, 10000);
      parseRangedNumber(columns[4], 0, 10000);
      kpValues.add(parseInteger(9, columns[5]));
      rowLabels.add(rowDate);
    }
    if (kpValues.isEmpty()) throw new IllegalArgumentException("Empty outlook");
    int[] kpLevels = new int[kpValues.size()];
    for (int i = 0; i < kpLevels.length; i++) kpLevels[i] = kpValues.get(i);
    return new ChartResult(5, kpLevels, rowLabels.toArray(new String[0]));
  }

  /**
   * Returns null when no pending flag is stored, otherwise the stored boolean, after the same
   * registration check that every repeat read passes through.
   */
  public static Boolean getPendingRepeatFlag(Context appContext, int index) {
    SharedPreferences prefs = getRepeatPreferences(appContext);
    if (!prefs.contains(repeatKey(index, "pending"))) return null;
    return prefs.getBoolean(repeatKey(index, "pending"), false);
  }

  /**
   * Returns the app preferences after checking that the repeat flags belong to the current
   * installation token. It compares the token's SHA-256 hex digest with the stored registration.
   * On a mismatch it stores the new digest, removes the value, verified, pending and version keys
   * for every index, and bumps the revision.
   */
  public static SharedPreferences getRepeatPreferences(Context appContext) {
    AppPrefs.get(appContext);
    SharedPreferences prefs = AppPrefs.getPrefs();
    AppPrefs.get(appContext);
    String installationId = AppPrefs.getTagToken();
    String digest;
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
                        .digest(String.valueOf(installationId).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        // Masking with 0xff formats negative bytes as two lowercase hex digits, giving a
        // 64-character string.
        hex.append(String.format(Locale.US, "%02x", b & 0xff));
      }
      digest = hex.toString();
    } catch (Exception cryptoError) {
      // A failure to get or run the digest becomes an unchecked IllegalStateException.
      throw new IllegalStateException(cryptoError);
    }
    if (!digest.equals(prefs.getString("repeat_registration", ""))) {
      SharedPreferences.Editor clearedState =
          prefs.edit().putString("repeat_registration", digest);
      int[] indices = TextUtil.values(2);
      for (int index : indices) {
        String[] keys = {"value", "verified", "pending", "version"};
        for (String key : keys) clearedState.remove(repeatKey(index, key));
      }
      // commit writes synchronously, so the cleared flags are stored before prefs is returned and
      // read. The nanoTime revision only signals a change and is not a wall-clock time.
      clearedState.putLong("repeat_preferences_revision", System.nanoTime()).commit();
    }
    return prefs;
  }

  /**
   * With no failures, code 0 gives the no-subscriptions text and any other code the
   * billing-unavailable text. Otherwise a header formatted with code and total is followed by one
   * paragraph per failure. Each paragraph uses the failure's message field as the product id and
   * describeError for its cause.
   */
  public static String describePurchases(Context appContext, PurchaseResult status) {
    if (status.failures.isEmpty()) {
      return appContext.getString(status.code == 0 ? R.string.no_active_subscriptions
                                                   : R.string.billing_unavailable);
    }
    StringBuilder message =
        new StringBuilder(appContext.getString(status.code == 0 ? R.string.active_subscriptions_unverified
                                                                : R.string.subscription_verification_partial,
                                               status.code, status.total));
    for (FailureResult failure : status.failures) {
      message.append("\n\n").append(appContext.getString(
          R.string.subscription_status_item,
          describeSubscriptionProduct(appContext, failure.message),
          describeError(appContext, failure.cause)));
    }
    return message.toString();
  }

  /**
   * Maps the known subscription product ids to display names; any other id, including null, gets
   * the generic name.
   */
  private static String describeSubscriptionProduct(Context appContext, String productId) {
    if ("aurora_pro".equals(productId))
      return appContext.getString(R.string.subscription_pro);
    if ("com.example.auroraalerts.all".equals(productId))
      return appContext.getString(R.string.subscription_all);
    if ("com.example.auroraalerts.kp".equals(productId))
      return appContext.getString(R.string.subscription_kp);
    if ("com.example.auroraalerts.ovation".equals(productId))
      return appContext.getString(R.string.subscription_ovation);
    if ("com.example.auroraalerts.solar".equals(productId))
      return appContext.getString(R.string.subscription_solar);
    return appContext.getString(R.string.subscription_generic);
  }

  /** Current whole-number app-text percentage bounded to the supported range. */
  public static int getTextPercent(Context appContext) {
    int textPercent = appContext.getSharedPreferences("FCMSharedPref", 0).getInt("app_text_percent", 100);
    // Rounds to the nearest ten, then clamps to 100..200: 134 becomes 130, 145 becomes 150, 250
    // becomes 200 and 80 becomes 100.
    textPercent = Math.round(textPercent / 10f) * 10;
    return Math.max(100, Math.min(200, textPercent));
  }

  /**
   * Acts only if the installation token and the stored version for the index still equal the
   * values the caller captured; a stale result is ignored. It then clears the pending flag and
   * bumps the revision. When failed is false, it also sets verified to false and shows the
   * auth-lost toast.
   */
  public static void finishRepeatVerification(Context appContext, String installationId, int index, long revision,
                                              boolean failed) {
    AppPrefs.get(appContext);
    // A missing version reads as 0, so a revision of 0 matches an absent entry.
    if (!Objects.equals(installationId, AppPrefs.getTagToken()) ||
        revision != getRepeatPreferences(appContext).getLong(repeatKey(index, "version"), 0))
      return;
    SharedPreferences.Editor editor = getRepeatPreferences(appContext).edit().remove(repeatKey(index, "pending"));
    if (!failed) editor.putBoolean(repeatKey(index, "verified"), false);
    editor.putLong("repeat_preferences_revision", System.nanoTime()).commit();
    if (!failed)
      Toast.makeText(appContext, R.string.auth_lost, Toast.LENGTH_SHORT).show();
  }

  /**
   * Reads the saved solar-wind sample, parsing "{}" when none is stored.
   */
  public static synchronized SolarWindSample loadSolarState(Context appContext) {
    return SolarWindSample.fromJson(
        SettingsUtils.getPreferences(appContext).getString("solar", "{}"));
  }

  /**
   * Stores the sample only when it is at least as new as the loaded one, so a late older fetch
   * does not replace newer data. The compare and the write request happen under the class lock.
   */
  public static synchronized void saveSolarState(Context appContext, SolarWindSample state) {
    if (state.measuredAt >= loadSolarState(appContext).measuredAt) {
      appContext.getSharedPreferences("AuroraWidgets", 0)
          .edit().putString("solar", state.toJson()).apply();
    }
  }

  /**
   * Reads a JSON table whose first row holds column names and returns the two named columns from
   * the last row. The pair is validated as code 400 for bz_gsm and as 500 otherwise. A pre-scan
   * rejects bracket nesting deeper than 32 before JSONArray parses the body.
   */
  public static String parseWindSpeed(String body, String first, String second) {
    int depth = 0;
    boolean quoted = false;
    boolean escaped = false;
    // Quoted strings and backslash escapes are tracked, so brackets inside a value such as "[x]"
    // are not counted.
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (quoted) {
        if (escaped) {
          escaped = false;
        } else if (c == '\\') {
          escaped = true;
        } else if (c == '"') quoted = false;
        continue;
      }
      if (c == '"') quoted = true;
      else if (c == '[' || c == '{') {
        // Depth is checked on each opening bracket, so the 33rd nested level throws.
        if (++depth > 32) throw new IllegalArgumentException("JSON nesting too deep");
      } else if (c == ']' || c == '}') --depth;
    }
    try {
      JSONArray solarTable = new JSONArray(body);
      // At least a header row and one data row are required.
      if (solarTable.length() < 2) throw new IllegalArgumentException("No wind measurements");
      JSONArray headers = solarTable.getJSONArray(0);
      int firstIdx = -1;
      int secondIdx = -1;
      // If a name repeats in the header, the later column wins.
      for (int i = 0; i < headers.length(); i++) {
        if (first.equals(headers.optString(i))) firstIdx = i;
        if (second.equals(headers.optString(i))) secondIdx = i;
      }
      if (firstIdx < 0 || secondIdx < 0)
        throw new IllegalArgumentException("Unknown wind columns");
      JSONArray latest = solarTable.getJSONArray(solarTable.length() - 1);
      if (latest.isNull(firstIdx) || latest.isNull(secondIdx))
        throw new IllegalArgumentException("Missing wind measurement");
      // get returns the stored object, so numbers are joined as their Java text: -3.2 and 5.1 give
      // "-3.2;5.1".
      String value = latest.get(firstIdx) + ";" + latest.get(secondIdx);
      return validateFields("bz_gsm".equals(first) ? 400 : 500, value);
    } catch (JSONException jsonError) {
      // sneakyThrow rethrows the checked JSONException unchanged without wrapping it.
      throw sneakyThrow(jsonError);
    }
  }

  /**
   * Shrinks text linearly until its measured width fits the available width, never above the
   * preferred size and never below 7sp, then divides by the font scale. For example, preferred 20,
   * measured width 200 and available 100 give 10sp, which is set as 8sp at font scale 1.25.
   */
  public static void fitTextSize(Context appContext, RemoteViews views, int viewId, String value,
                                 float preferredSp, float availableDp) {
    Paint paint = new Paint();
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(preferredSp);
    // Both widths are floored at 1, so empty text or zero space cannot divide by zero.
    float textWidth = Math.max(1f, paint.measureText(value));
    float widthLimit = Math.max(1f, availableDp);
    float fittedSize = Math.min(preferredSp, preferredSp * widthLimit / textWidth);
    float scale = Math.max(1f,
                           appContext.getResources().getConfiguration().fontScale);
    views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP,
                              Math.max(7f, fittedSize) / scale);
  }

  /**
   * Validates a three-day Kp forecast of 7 or 8 events per day. All 3*(eventsPerDay+1) leading
   * fields must be integers in 0..9, and they are split into three rows of eventsPerDay+1 values.
   * Any bad field throws IllegalArgumentException.
   */
  public static void parseForecast(int eventsPerDay, String body) {
    // With eventsPerDay+1 values in each of three rows, 7 events need 24 fields and 8 events need
    // 27.
    int bins = eventsPerDay * 3 + 3;
    String[] forecastFields = splitResponseFields(bins, body);
    // Only 7 or 8 are allowed, which keeps each row of eventsPerDay+1 values inside the ten-column
    // rows.
    if (forecastFields.length > 256 || (eventsPerDay != 7 && eventsPerDay != 8))
      throw new IllegalArgumentException("Invalid forecast size");
    int[] values = new int[bins];
    for (int i = 0; i < values.length; i++) {
      values[i] = parseInteger(9, forecastFields[i]);
    }
    int[][] result = new int[3][10];
    // Row r starts at r*(eventsPerDay+1), so with 7 events the rows start at fields 0, 8 and 16.
    for (int offset = 0; offset <= eventsPerDay; offset++) {
      result[0][offset] = values[offset];
      result[1][offset] = values[offset + 1 + eventsPerDay];
      result[2][offset] = values[2 + eventsPerDay * 2 + offset];
    }
  }

  /**
   * Shows or hides a dialog's GPS age line. With an active GPS location, a stale or unknown fix
   * shows a warning for about ten seconds per measurement. When the location is inactive and
   * AppUtils.initialized is set, a waiting text is shown instead.
   */
  public static void updateGpsAgeLabel(android.view.View dialogView) {
    if (dialogView == null) return;
    android.view.View ageEarly = dialogView.findViewById(R.id.gps_age);
    if (!(ageEarly instanceof TextView)) return;
    Context appContext = dialogView.getContext();
    String ageLabel = null;
    WidgetLocation location = WidgetLocation.load(appContext, -1);
    if (location.gps && location.active) {
      long now = System.currentTimeMillis();
      AppPrefs.get(appContext);
      SharedPreferences prefs = AppPrefs.getPrefs();
      long measuredAt = prefs.getLong("gps_measured_at", 0L);
      long ageMillis = now - measuredAt;
      // A missing timestamp or one in the future gives no usable age, so the unknown-age text is
      // shown.
      if (measuredAt <= 0 || ageMillis < 0) {
        ageLabel = appContext.getString(R.string.gps_age_unknown);
      } else {
        // When gps_from_play_services is set, the warning threshold is three hours; otherwise it
        // is two minutes.
        long maxAge = prefs.getBoolean("gps_from_play_services", false)
                          ? 10800000L
                          : 120000L;
        if (ageMillis > maxAge) {
          int amount;
          int unit;
          // The age takes the largest unit below its limit and is truncated: 90 minutes gives 1
          // hour, and 47 hours gives 1 day.
          if (ageMillis < 60L * 60L * 1000L) {
            amount = (int) (ageMillis / (60L * 1000L));
            unit = R.plurals.minutes;
          } else if (ageMillis < 24L * 60L * 60L * 1000L) {
            amount = (int) (ageMillis / (60L * 60L * 1000L));
            unit = R.plurals.hours;
          } else {
            // The clamp keeps the int cast from overflowing for extreme ages.
            amount = (int) Math.min(Integer.MAX_VALUE,
                                    ageMillis / (24L * 60L * 60L * 1000L));
            unit = R.plurals.days;
          }
          ageLabel = appContext.getString(R.string.gps_age_warning,
                                          appContext.getResources().getQuantityString(unit, amount, amount));
        }
      }
      if (ageLabel != null) {
        AppPrefs.get(appContext);
        SharedPreferences shownAt = AppPrefs.getPrefs();
        // The measurement time identifies which fix the notice belongs to.
        long position = shownAt.getLong("gps_measured_at", 0L);
        long nowForNotice = System.currentTimeMillis();
        // Show the notice for a short time once per measurement.
        if (!shownAt.contains("gps_age_notice_position") ||
            Math.abs(shownAt.getLong("gps_age_notice_position", 0L) - position) > 1000L) {
          // A new measurement, one whose time differs by more than one second from the recorded
          // one, starts a ten-second window, and the label stays visible during it.
          shownAt.edit()
               .putLong("gps_age_notice_position", position)
               .putLong("gps_age_notice_until", nowForNotice + 10000L)
               .apply();
        } else if (nowForNotice >= shownAt.getLong("gps_age_notice_until", 0L)) {
          // Once the window for this measurement has passed, the label is hidden even though the
          // fix is still stale or unknown.
          ageLabel = null;
        }
      }
    }
    boolean pendingGps = false;
    // The location is loaded again here. When it is inactive, AppUtils.initialized is read under
    // the AppUtils class lock.
    if (!WidgetLocation.load(appContext, -1).active) {
      synchronized (AppUtils.class) {
        pendingGps = AppUtils.initialized;
      }
    }
    // The waiting text takes priority over the age label.
    ageEarly.setVisibility(pendingGps || ageLabel != null ? android.view.View.VISIBLE
                                                : android.view.View.GONE);
    ((TextView) ageEarly).setText(pendingGps ? appContext.getString(R.string.gps_waiting)
                                         : ageLabel);
  }

  /**
   * Checks a semicolon record against a feed code. The code sets the minimum field count and the
   * per-field ranges; some fields are normalized, and all fields are rejoined with semicolons. An
   * unknown code returns the value unchanged without splitting it.
   */
  public static String validateFields(int check, String value) {
    // Feed codes: 100 ovation, 200 kp, 300 sun, 400 bz, 500 speed, 600 weather.
    int expected = check == 100 || check == 200 ? 2
        : check == 300 ? 6
        : check == 400 || check == 500 ? 2
        : check == 600 ? 7 : 0;
    if (expected == 0) return value;
    // Throws when there are too few fields; extra fields are kept and rejoined without checks.
    String[] responseFields = splitResponseFields(expected, value);
    switch (check) {
      case 100:
        for (int i = 0; i < 2; i++) {
          // Ovation values are rewritten as integers, so "05" becomes "5".
          responseFields[i] = String.valueOf(parseInteger(100, responseFields[i]));
        }
        break;
      case 200:
        parseRangedNumber(responseFields[0], 0, 9);
        parseRangedNumber(responseFields[1], 0, 9);
        break;
      case 300:
        // Field 2 must be in 0..100 and field 3 in 0..1. Any of the four time fields that is not a
        // 24-hour H:MM or HH:MM time becomes a dash instead of failing, so "24:00" shows as a
        // dash.
        parseRangedNumber(responseFields[2], 0, 100);
        parseRangedNumber(responseFields[3], 0, 1);
        for (int index : new int[]{0, 1, 4, 5}) {
          if (!responseFields[index].matches("(?:[01]?\\d|2[0-3]):[0-5]\\d"))
            responseFields[index] = "—";
        }
        break;
      case 400:
        // Field 0 may be negative, down to -10000, while field 1 must be non-negative.
        parseRangedNumber(responseFields[0], -10000, 10000);
        parseRangedNumber(responseFields[1], 0, 10000);
        break;
      case 500:
        parseRangedNumber(responseFields[0], 0, 1000000);
        parseRangedNumber(responseFields[1], 0, 10000);
        break;
      case 600:
        // The lower bound equals absolute zero in Celsius. Fields 2 and 3 may carry a % sign,
        // which is stripped only for the check and kept in the output.
        parseRangedNumber(responseFields[0], -273.15, 1000);
        parseRangedNumber(responseFields[1], -273.15, 1000);
        for (int index : new int[]{2, 3}) {
          parseRangedNumber(responseFields[index].replace("%", ""), 0, 100);
        }
        // Fields 4 and 5 are rewritten as integers in 0..999; field 6 and any later fields pass
        // through unchanged.
        responseFields[4] = String.valueOf(parseInteger(999, responseFields[4]));
        responseFields[5] = String.valueOf(parseInteger(999, responseFields[5]));
        break;
    }
    StringBuilder validatedBuilder = new StringBuilder();
    if (responseFields.length > 0) {
      validatedBuilder.append(responseFields[0]);
      for (int i = 1; i < responseFields.length; i++) {
        validatedBuilder.append(";").append(responseFields[i]);
      }
    }
    return validatedBuilder.toString();
  }

  /**
   * Parses weather XML with ForecastXmlHandler, which fills the lists, arrays and maps passed to
   * it. It then builds a record of two days, two rounded percentages with %, the two latitudes
   * entries, a 100-slot comma list and, if requested, the hourly pairs as JSON. The record is
   * validated as code 600.
   */
  public static String parseWeatherXml(String xml, boolean includeHourly) {
    // A document containing a DOCTYPE is refused before the parser runs.
    if (xml.contains("<!DOCTYPE"))
      throw new IllegalArgumentException("Unexpected XML document type");
    ArrayList<String> days = new ArrayList<>();
    ArrayList<String> weatherSymbols = new ArrayList<>();
    String[] temperatures = new String[2];
    String[] latitudes = new String[2];
    // The latitudes entries default to "0", so an unresolved entry still yields a number.
    Arrays.fill(latitudes, "0");
    HashMap<String, String> locations = new HashMap<>();
    HashMap<String, String> fallbackLocations = new HashMap<>();
    HashMap<String, String> symbolsByLocation = new HashMap<>();
    HashMap<String, String> fallbackSymbols = new HashMap<>();
    String[] cloundiness = new String[100];
    TreeMap<String, String> hourlyValues = new TreeMap<>();
    // All 100 slots start empty, so the joined list always has 99 commas even when the handler
    // fills fewer slots.
    Arrays.fill(cloundiness, "");
    ForecastXmlHandler handler = new ForecastXmlHandler(
        days, temperatures, weatherSymbols, cloundiness, hourlyValues, latitudes,
        symbolsByLocation, locations, fallbackSymbols, fallbackLocations);
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    parserFactory.setNamespaceAware(true);
    try {
      parserFactory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
    } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException |
             IOException parseError) {
      throw sneakyThrow(parseError);
    }
    // Exactly two days and two weatherSymbols entries are required.
    if (days.size() != 2 || weatherSymbols.size() != 2)
      throw new IllegalArgumentException("Incomplete weather forecast");
    for (int i = 0; i < temperatures.length; i++) {
      if (temperatures[i] != null) {
        // Each temperatures entry is a lookup key: locations is tried first, then
        // fallbackLocations, and the "0" default stays if neither has it.
        String t = locations.get(temperatures[i]);
        if (t == null) t = fallbackLocations.get(temperatures[i]);
        if (t != null) latitudes[i] = t;
      }
    }
    // The weatherSymbols values are checked against 0..100 and rounded, so "37.5" gives "38%".
    String s = days.get(0) + ";" + days.get(1) + ";" +
                   Math.round(parseRangedNumber(weatherSymbols.get(0), 0, 100)) + "%;" +
                   Math.round(parseRangedNumber(weatherSymbols.get(1), 0, 100)) + "%;" +
                   latitudes[0] + ";" + latitudes[1] + ";";
    StringBuilder d = new StringBuilder();
    d.append(cloundiness[0]);
    for (int i = 1; i < cloundiness.length; i++) {
      d.append(",").append(cloundiness[i]);
    }
    s += d.toString();
    // TreeMap iteration orders the hourly pairs by key string order.
    JSONArray hourly = new JSONArray();
    for (Map.Entry<String, String> entry : hourlyValues.entrySet()) {
      hourly.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
    }
    // The hourly JSON becomes field 7 only when requested; validateFields checks fields 0 through
    // 5.
    if (includeHourly) s = s + ";" + hourly.toString();
    return validateFields(600, s);
  }

  /**
   * Saves a per-feed night snapshot unless its clouds timestamp is older than the stored one. It
   * prunes the other night entries so that, with this one, at most 16 remain besides the shared
   * night.kp entry.
   */
  public static synchronized void saveNightState(Context appContext, String feed, KpSnapshot state) {
    SharedPreferences prefs = appContext.getSharedPreferences("AuroraWidgets", 0);
    KpSnapshot existing = loadNightSettings(appContext, feed);
    // Only the clouds timestamp of the loaded state matters here; the Kp overlay does not affect
    // this check.
    if (state.cloudsTimestamp < existing.cloudsTimestamp) return;
    ArrayList<String> records = new ArrayList<>();
    for (String key : prefs.getAll().keySet())
      if (key.startsWith("night.") && !key.equals("night.kp") && !key.equals("night." + feed))
        records.add(key);
    // The other entries are ordered by SavedEntryComparator, and removal starts from the front of
    // that order.
    Collections.sort(records, new SavedEntryComparator(prefs, 0));
    SharedPreferences.Editor nightState =
        prefs.edit().putString("night." + feed, state.toJson());
    // Removal continues until 15 other entries remain, so 18 other entries lose their first three.
    while (records.size() >= 16)
      nightState.remove(records.remove(0));
    nightState.apply();
  }

  /** The name the paywall and presets screens use for localizedContext. */
  public static Context withTextScale(Context appContext) {
    return localizedContext(appContext);
  }

  /** Context whose font scale includes the app-text percentage. */
  public static Context localizedContext(Context appContext) {
    // The configuration is copied, so the context's own configuration object is not changed.
    Configuration config = new Configuration(appContext.getResources().getConfiguration());
    // The system font scale is multiplied by the percentage, so system scale 1.1 and 150 percent
    // give 1.65.
    config.fontScale = Resources.getSystem().getConfiguration().fontScale *
        getTextPercent(appContext) / 100f;
    return appContext.createConfigurationContext(config);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at call sites, so callers need no throws clause while the
    // original checked exception propagates unchanged; the return type lets callers write throw
    // sneakyThrow(e).
    throw (T) thrown;
  }
}
