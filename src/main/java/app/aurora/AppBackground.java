/*
 * Applies the user's chosen app background, either a solid color or a downloaded image, to
 * activity root views and their fragment views, using the choice stored in the "FCMSharedPref"
 * preferences. refreshBackground queues an image load when the configured URL is new, then
 * reapplies the current state to every tracked activity. applyTo resolves the drawable through
 * getBackgroundDrawable and passes it to setViewBackground. setViewBackground keeps each view's
 * original background, so a null drawable restores it.
 */
package app.aurora;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.constraints.TaskRunnable;
import com.welvabex.auroraalerts.AuroraAlerts;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.SplashActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AppBackground {
   /**
    * With a single thread, queued image loads run one at a time in the order they were submitted.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   public static final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Weak keys let destroyed activities drop out of the set without being removed explicitly.
    */
   public static final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<>());
   /**
    * Volatile because it is read on the UI thread while other threads may write it. It is shown
    * only while backgroundImageUrl matches the configured URL.
    */
   public static volatile Bitmap backgroundBitmap;
   public static volatile String backgroundImageUrl = "";
   /**
    * Holds the URL most recently queued, so repeated refreshes do not queue the same load again.
    */
   public static String lastImageUrl = "";
   public static AppSettings settings;

   /**
    * Skips destroyed activities, the paywall activity and content frames with no child. The splash
    * ImageView takes the background as its image, stretched with FIT_XY, or falls back to a fixed
    * resource with CENTER_CROP.
    */
   public static void applyTo(Activity activity) {
      if (activity.isDestroyed() || activity instanceof ProPaywallActivity) {
         return;
      }

      ViewGroup rootFrame = (ViewGroup) activity.findViewById(android.R.id.content);

      if (rootFrame == null || rootFrame.getChildCount() == 0) {
         return;
      }

      View rootView = rootFrame.getChildAt(0);
      Drawable appBackground = getBackgroundDrawable(activity);

      if (activity instanceof SplashActivity && rootView instanceof ImageView) {
         ImageView splashImage = (ImageView) rootView;

         if (appBackground != null) {
            splashImage.setImageDrawable(appBackground);
            splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
         }
         else {
            splashImage.setImageResource(2131231169);
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
         }
      }
      else {
         setViewBackground(rootView, appBackground);
      }

      if (activity instanceof FragmentActivity) {
         applyToFragments(((FragmentActivity) activity).getSupportFragmentManager(), appBackground);
      }
   }

   /**
    * The first call saves the view's current background in a tag. Example: a view with a gradient
    * gets a color, and a later call with null puts the gradient back.
    */
   public static void setViewBackground(View view, Drawable background) {
      // Remember the view's own background the first time so it can be restored later
      if (view.getTag(2131362422) == null) {
         // The one-element array keeps the tag non-null even when the original background was
         // null, so the save happens only once.
         Drawable[] originalBackgroundHolder = new Drawable[1];

         originalBackgroundHolder[0] = view.getBackground();

         view.setTag(2131362422, originalBackgroundHolder);
      }

      Drawable originalBackground = ((Drawable[]) view.getTag(2131362422))[0];
      Drawable replacement = background == null ? originalBackground : background;

      view.setBackground(replacement);
   }

   public static int backgroundColor(Context context) {
      return prefs(context).getInt("app_background_color", Color.rgb(8, 18, 33));
   }

   /**
    * Returns null for the "default" mode, and for "image" mode until a bitmap loaded from the
    * currently configured URL is available; callers then restore original backgrounds.
    */
   public static Drawable getBackgroundDrawable(Activity activity) {
      if ("color".equals(prefs(activity).getString("app_background", "default"))) {
         return new ColorDrawable(backgroundColor(activity));
      }

      if ("image".equals(prefs(activity).getString("app_background", "default")) && backgroundBitmap != null) {
         String configuredImageUrl = activity.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE).getString("app_background_image", "");

         if (backgroundImageUrl.equals(configuredImageUrl)) {
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), backgroundBitmap);
            drawable.setGravity(Gravity.FILL);

            return drawable;
         }
      }

      return null;
   }

   /**
    * Reads the source twice: bounds only, then a real decode with a power-of-two sample size.
    * Example: 4000x3000 reaches sample size 4 (1000 and 750 both fit), giving roughly 1000x750.
    */
   public static Bitmap decodeBitmap(ImageSource source) throws IOException {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      try (InputStream stream = source.openStream()) {
         BitmapFactory.decodeStream(stream, null, options);
      }
      if (options.outWidth <= 0 || options.outHeight <= 0) {
         throw new IOException("Invalid image");
      }

      // Halve the resolution until both sides fit within 1600 pixels
      options.inSampleSize = 1;
      while (options.outWidth / options.inSampleSize > 1600 || options.outHeight / options.inSampleSize > 1600) {
         options.inSampleSize = options.inSampleSize * 2;
      }

      options.inJustDecodeBounds = false;
      Bitmap bitmap;
      try (InputStream stream = source.openStream()) {
         bitmap = BitmapFactory.decodeStream(stream, null, options);
         if (bitmap == null) {
            throw new IOException("Invalid image");
         }
      }
      return bitmap;
   }

   /**
    * Fragment views turn transparent when an app background exists or the host is MainActivity, so
    * the activity background shows through. Otherwise they get their original background back.
    * Child fragments of added fragments are walked even when the parent's own view was skipped.
    */
   public static void applyToFragments(FragmentManager fragmentManager, Drawable background) {
      for (Fragment fragment : fragmentManager.getFragments()) {
         if (!(fragment instanceof androidx.fragment.app.DialogFragment) && fragment.getView() != null) {
            View view = fragment.getView();
            boolean hasImageBackground = background != null;
            boolean isMainActivity = fragment.getActivity() instanceof MainActivity;

            if (hasImageBackground || isMainActivity) {
               setViewBackground(view, new ColorDrawable(Color.TRANSPARENT));
            }
            else {
               setViewBackground(view, null);
            }
         }

         if (fragment.isAdded()) {
            applyToFragments(fragment.getChildFragmentManager(), background);
         }
      }
   }

   public static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE);
   }

   /**
    * The reapply below uses the state as it is now, so a newly queued image appears only on a
    * later apply.
    */
   public static void refreshBackground(AuroraAlerts application) {
      String configuredImageUrl = application.getSharedPreferences("FCMSharedPref", Context.MODE_PRIVATE).getString("app_background_image", "");

      if ("image".equals(prefs(application).getString("app_background", "default")) && !configuredImageUrl.equals(backgroundImageUrl) && !configuredImageUrl.equals(lastImageUrl)) {
         lastImageUrl = configuredImageUrl;
         executor.execute(new TaskRunnable(5, application, configuredImageUrl));
      }

      // Iterates a copy so the weak set is not modified while it is being walked.
      for (Activity activity : new ArrayList<>(activities)) {
         applyTo(activity);
      }
   }
}
