/*
 * Holds one object in value, tagged by a type code; each callback or accessor casts value to the
 * class it needs, so a holder only works for the calls that match how it was built. The int
 * constructor picks the object from the code: a one-count latch for 19, an asynchronous
 * main-looper handler for 20, otherwise an empty HashSet such as the one LibraryVersionSet reads.
 * Bundle holders serve the notification parameter getters, which all read through getParam.
 * SharedPreferences holders keep one credential string under "creds", and latch holders are
 * released by the task listener callbacks.
 */
package app.libversion;

import app.download.SessionResultTarget;
import app.sync.AppUrls;
import app.sync.ForgetMode;
import app.sync.SessionAction;

import fragment.FragmentRegistry;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.core.view.ContentInfoCompat;
import androidx.fragment.app.FragmentHostCallback;
import androidx.work.impl.WorkDatabase;

import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.MissingFormatArgumentException;
import java.util.concurrent.CountDownLatch;

import inject.InstanceProvider;

import menu.MenuCallback;
import menu.MenuTree;

import org.json.JSONArray;
import org.json.JSONException;

import support.UrlUtils;

import widget.PageChangeCallback;

/**
 * Shared holder whose {@code value} is interpreted according to {@code type}.
 */
public class ValueHolder implements ContentInfoCompat.Compat, InstanceProvider, result.ResultCallback, MenuCallback, PageChangeCallback, OnSuccessListener, OnFailureListener, OnCanceledListener {
   public static volatile ValueHolder instance;
   public final int type;
   public Object value;

   public ValueHolder(int type, Object value) {
      this.type = type;
      this.value = value;
   }

   /**
    * Leaves value null, so any accessor that casts value fails until it is assigned.
    */
   public ValueHolder(int type, boolean unused) {
      this.type = type;
   }

   /**
    * The null check throws before the database is stored.
    */
   public ValueHolder(WorkDatabase workDatabase) {
      this.type = 1;
      Intrinsics.checkNotNullParameter(workDatabase, "workDatabase");
      this.value = workDatabase;
   }

   public ValueHolder(int type) {
      this.type = type;
      switch(type) {
      case 19:
         this.value = new CountDownLatch(1);
         break;
      case 20:
         // Asynchronous handler on the main looper.
         Looper mainLooper = Looper.getMainLooper();
         Handler handler;
         // From API 28 the library helper builds the asynchronous handler; older releases reach
         // the hidden Handler(Looper, Callback, boolean) constructor by reflection, passing true
         // for async.
         if(Build.VERSION.SDK_INT >= 28) {
            handler = androidx.core.os.HandlerCompat.createAsync(mainLooper);
         } else {
            try {
               Class[] parameterTypes = new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE};
               handler = Handler.class.getDeclaredConstructor(parameterTypes).newInstance(new Object[]{mainLooper, null, Boolean.TRUE});
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException exception) {
               Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", exception);
               // When the constructor cannot be found or called, a plain handler on the main
               // looper is used instead, so a handler is still stored.
               handler = new Handler(mainLooper);
            } catch (InvocationTargetException exception) {
               // An exception thrown inside the constructor is unwrapped: RuntimeException and
               // Error causes are rethrown as they are, and any other cause is wrapped in a
               // RuntimeException.
               Throwable cause = exception.getCause();
               if(!(cause instanceof RuntimeException)) {
                  if(!(cause instanceof Error)) {
                     throw new RuntimeException(cause);
                  }

                  throw (Error)cause;
               }

               throw (RuntimeException)cause;
            }
         }

         this.value = handler;
         break;
      default:
         this.value = new HashSet();
      }

   }

   public ValueHolder(Bundle bundle) {
      this.type = 5;
      // Copies the mappings so that later puts or removes on the caller's bundle do not change
      // what the getters read.
      this.value = new Bundle(bundle);
   }

   public ValueHolder(ContentInfo info) {
      this.type = 2;
      // Serves as a null check: a null info throws here before being stored.
      info.getClass();
      this.value = info;
   }

   public static boolean hasNotificationFlag(Bundle bundle) {
      // Checks both spellings of the key, "gcm.n.e" and "gcm.notification.e", and is true only
      // when one of them holds exactly "1".
      return "1".equals(bundle.getString("gcm.n.e")) || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
   }

   public static String stripNotificationPrefix(String key) {
      // Drops the six characters of "gcm.n." for log messages: "gcm.n.title" becomes "title", and
      // any other key is returned unchanged.
      return key.startsWith("gcm.n.")?key.substring(6):key;
   }

   public void onCloseMenu(MenuTree menu, boolean allMenusAreClosing) {
      ((AppCompatDelegateImpl)this.value).checkCloseActionMenu(menu);
   }

   /**
    * Tells the window callback, when one is set, that the menu opened; returns true whether or not
    * a callback exists.
    */
   public boolean onOpenSubMenu(MenuTree menu) {
      Window window = ((AppCompatDelegateImpl)this.value).window;
      Window.Callback callback = window.getCallback();
      if(callback != null) {
         callback.onMenuOpened(108, menu);
      }

      return true;
   }

   public ClipData getClip() {
      return ((ContentInfo)this.value).getClip();
   }

   public int getFlags() {
      return ((ContentInfo)this.value).getFlags();
   }

   public ContentInfo getWrapped() {
      return (ContentInfo)this.value;
   }

   public void onPageScrollStateChanged(int state) {
   }

   /**
    * Results are matched to launches in first-in order through pollFirst. With no pending launch,
    * or when the recorded fragment is no longer active, the result is only logged; otherwise the
    * recorded request code goes to the fragment together with the result code and data.
    */
   public void onResult(Object result) {
      androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult)result;
      FragmentRegistry fragmentManager = (FragmentRegistry)this.value;
      FragmentRegistry.Launched launchedInfo = fragmentManager.launchedFragments.pollFirst();
      if(launchedInfo == null) {
         Log.w("FragmentManager", "No IntentSenders were started for " + this);
      } else {
         FragmentRegistry.Store fragmentStore = fragmentManager.fragmentStore;
         String who = launchedInfo.who;
         FragmentRegistry.Fragment fragment = fragmentStore.findActive(who);
         if(fragment == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
         } else {
            int resultCode = activityResult.resultCode;
            fragment.onActivityResult(launchedInfo.requestCode, resultCode, activityResult.data);
         }
      }

   }

   /**
    * Provides the package name of the context held by the instance factory; a null name throws
    * instead of being returned.
    */
   public Object get() {
      String packageName = ((Context)((InstanceFactory)this.value).instance).getPackageName();
      if(packageName != null) {
         return packageName;
      } else {
         throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
      }
   }

   public void onPageSelected(int position) {
   }

   public void onPageScrolled(int position, float offset) {
   }

   public int getSource() {
      return ((ContentInfo)this.value).getSource();
   }

   /**
    * The latch starts at 1, so the first of onCanceled, onFailure or onSuccess releases waiters and
    * later calls have no further effect.
    */
   public void onCanceled() {
      ((CountDownLatch)this.value).countDown();
   }

   public void onFailure(Exception exception) {
      ((CountDownLatch)this.value).countDown();
   }

   public void onSuccess(Object result) {
      ((CountDownLatch)this.value).countDown();
   }

   // Applies the outcome of a session action and, if allowed, navigates the activity.
   public void handleSessionResult(SessionAction action, ForgetMode result, String target, Function0 navigate) {
      Intrinsics.checkNotNullParameter(result, "result");
      Intrinsics.checkNotNullParameter(target, "target");
      Intrinsics.checkNotNullParameter(navigate, "navigate");
      // The outer switch picks the action by ordinal and the inner one the result: result 0
      // changes no state, 1 refreshes and 2 resets, and action 1 never navigates.
      int actionOrdinal = action.ordinal();
      SessionResultTarget sink = (SessionResultTarget)this.value;
      int defaultFlags;
      switch(actionOrdinal) {
      case 0:
         switch(result.ordinal()) {
         case 0:
            break;
         case 1:
            sink.refreshState();
            break;
         case 2:
            sink.resetState();
            // Navigation needs both suppliers to return true; navigate is asked first, so
            // canNavigate is not invoked when it returns false.
            if(((Boolean)navigate.invoke()).booleanValue() && ((Boolean)sink.canNavigate.invoke()).booleanValue()) {
               String baseUrl = AppUrls.baseUrl;
               // Resolves the base URL with a trailing slash against itself, so action 0 after a
               // reset loads the site root.
               String url = UrlUtils.resolve(baseUrl, baseUrl + "/");
               sink.activity.loadUrl(url);
            }
            break;
         default:
            throw new NoWhenBranchMatchedException();
         }
         break;
      case 1:
         switch(result.ordinal()) {
         case 0:
            break;
         case 1:
            sink.refreshState();
            break;
         case 2:
            sink.resetState();
            break;
         default:
            throw new NoWhenBranchMatchedException();
         }
         break;
      case 2:
         switch(result.ordinal()) {
         case 0:
            if(((Boolean)navigate.invoke()).booleanValue() && ((Boolean)sink.canNavigate.invoke()).booleanValue()) {
               // For action 2 on results 0 and 1, the activity restores the saved state or loads
               // the target.
               sink.activity.restoreOrLoad(sink.savedState, target);
            }
            break;
         case 1:
            sink.refreshState();
            if(((Boolean)navigate.invoke()).booleanValue() && ((Boolean)sink.canNavigate.invoke()).booleanValue()) {
               sink.activity.restoreOrLoad(sink.savedState, target);
            }
            break;
         case 2:
            sink.resetState();
            if(((Boolean)navigate.invoke()).booleanValue() && ((Boolean)sink.canNavigate.invoke()).booleanValue()) {
               // After a reset, action 2 loads the target resolved against the base URL rather
               // than restoring saved state.
               String url = UrlUtils.resolve(AppUrls.baseUrl, target);
               sink.activity.loadUrl(url);
            }
            break;
         default:
            throw new NoWhenBranchMatchedException();
         }
         break;
      default:
         // Any ordinal beyond the handled ones throws NoWhenBranchMatchedException.
         throw new NoWhenBranchMatchedException();
      }

   }

   public boolean getBoolean(String key) {
      String param = this.getParam(key);
      boolean result;
      // True for "1" or for any case of "true", since Boolean.parseBoolean ignores case; a missing
      // key gives null, which parses as false.
      if(!"1".equals(param) && !Boolean.parseBoolean(param)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public Integer getInteger(String key) {
      String param = this.getParam(key);
      Integer result = null;
      // Missing or empty values give null without logging; text that is not an int, such as "12a",
      // is logged and also gives null, while "42" gives 42.
      if(!TextUtils.isEmpty(param)) {
         try {
            result = Integer.parseInt(param);
         } catch (NumberFormatException exception) {
            Log.w("NotificationParams", "Couldn't parse value of " + stripNotificationPrefix(key) + "(" + param + ") into an int");
            return null;
         }
      }

      return result;
   }

   public JSONArray getJsonArray(String key) {
      String param = this.getParam(key);
      // Like getInteger, an absent or empty value gives null quietly, and malformed JSON is logged
      // before null is returned.
      if(!TextUtils.isEmpty(param)) {
         JSONArray array;
         try {
            array = new JSONArray(param);
         } catch (JSONException exception) {
            Log.w("NotificationParams", "Malformed JSON for key " + stripNotificationPrefix(key) + ": " + param + ", falling back to default");
            array = null;
         }

         return array;
      } else {
         return null;
      }
   }

   /**
    * A literal value under the key wins. Otherwise key plus "_loc_key" names a string resource,
    * optionally formatted with the array under key plus "_loc_args"; e.g. "gcm.n.title" reads
    * "gcm.n.title_loc_key" and "gcm.n.title_loc_args".
    */
   public String getLocalizedString(Resources resources, String packageName, String key) {
      String param = this.getParam(key);
      if(!TextUtils.isEmpty(param)) {
         return param;
      }

      String localizationKey = this.getParam(key.concat("_loc_key"));
      String localized = null;
      if(!TextUtils.isEmpty(localizationKey)) {
         int identifier = resources.getIdentifier(localizationKey, "string", packageName);
         // getIdentifier returns 0 when no string resource has that name, and null is then
         // returned after logging.
         if(identifier == 0) {
            Log.w("NotificationParams", stripNotificationPrefix(key.concat("_loc_key")) + " resource not found: " + key + " Default value will be used.");
         } else {
            JSONArray argsArray = this.getJsonArray(key.concat("_loc_args"));
            String[] args;
            if(argsArray == null) {
               args = null;
            } else {
               int length = argsArray.length();
               args = new String[length];

               for(int index = 0; index < length; ++index) {
                  // Each array element is passed in its string form, whatever its JSON type.
                  args[index] = argsArray.optString(index);
               }
            }

            if(args == null) {
               localized = resources.getString(identifier);
            } else {
               try {
                  // If the resource's format needs more arguments than the array supplies, the
                  // exception is logged and null is returned.
                  localized = resources.getString(identifier, (Object[])args);
               } catch (MissingFormatArgumentException exception) {
                  Log.w("NotificationParams", "Missing format argument for " + stripNotificationPrefix(key) + ": " + Arrays.toString(args) + " Default value will be used.", exception);
               }
            }
         }
      }

      return localized;
   }

   // Falls back to the "gcm.notification." form of a "gcm.n." key.
   public String getParam(String key) {
      // The exact key is used when present; the alternate form is used only when the exact key is
      // missing and the alternate exists, e.g. absent "gcm.n.body" with present
      // "gcm.notification.body". With neither, getString returns null.
      Bundle bundle = (Bundle)this.value;
      String resolvedKey = key;
      if(!bundle.containsKey(key)) {
         if(key.startsWith("gcm.n.")) {
            String alternateKey;
            if(!key.startsWith("gcm.n.")) {
               alternateKey = key;
            } else {
               alternateKey = key.replace("gcm.n.", "gcm.notification.");
            }

            if(bundle.containsKey(alternateKey)) {
               resolvedKey = alternateKey;
            }
         }
      }

      return bundle.getString(resolvedKey);
   }

   public String toString() {
      switch(this.type) {
      case 2:
         // Only type 2 holders print their wrapped ContentInfo; every other type uses Object's
         // form.
         return "ContentInfoCompat{" + (ContentInfo)this.value + "}";
      default:
         return super.toString();
      }
   }

   /**
    * Runs the fragment manager's queued transactions through the host callback held in value.
    */
   public void executePending() {
      ((FragmentHostCallback)this.value).fragmentManager.execPendingActions();
   }

   public Bundle copyNonGoogleExtras() {
      Bundle source = (Bundle)this.value;
      Bundle copy = new Bundle(source);
      // Iterates the source's keys while removing from the copy, so the set being iterated is
      // never modified.
      Iterator iterator = source.keySet().iterator();

      while(iterator.hasNext()) {
         String key = (String)iterator.next();
         // The copy keeps only keys starting with "google.c.a." and the key "from"; every other
         // key is removed.
         if(!key.startsWith("google.c.a.") && !key.equals("from")) {
            copy.remove(key);
         }
      }

      return copy;
   }

   public String getStoredCredentials() {
      // Returns null when no credentials are stored.
      return ((SharedPreferences)this.value).getString("creds", (String)null);
   }

   public boolean clearCredentials(String expected) {
      SharedPreferences preferences = (SharedPreferences)this.value;
      // With a null expected value the entry is removed unconditionally. Otherwise the result of
      // Intrinsics.areEqual decides: when it is false, nothing is written and false is returned. commit writes
      // synchronously and reports whether the write succeeded.
      return expected != null && !Intrinsics.areEqual(preferences.getString("creds", (String)null), expected)?false:preferences.edit().remove("creds").commit();
   }

   /**
    * A null blob throws before any write; commit writes synchronously and returns whether the
    * write succeeded.
    */
   public boolean saveCredentials(String blob) {
      Intrinsics.checkNotNullParameter(blob, "blob");
      return ((SharedPreferences)this.value).edit().putString("creds", blob).commit();
   }
}
