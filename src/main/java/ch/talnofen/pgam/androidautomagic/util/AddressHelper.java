/*
 * Offers two static helpers for location screens. The first turns a coordinate pair into a
 * formatted address and writes it into a text field once a BackgroundTask completes. The second
 * gathers every location trigger and location condition held by the ActionManagerService into a
 * list of ActionSummary entries. The geocoding path turns on the activity's indeterminate progress
 * indicator, does the lookup in compute(), and makes all UI changes in onComplete().
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.LocationCondition;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class AddressHelper {

   @NonNls
   static final Logger LOG = Logger.getLogger(AddressHelper.class.getName());

   private AddressHelper() {
   }

   /**
    * Only the first geocoder match is used. When no address is found, the field is left unchanged
    * and no message is shown; an exception raised while taking the result leads to a short toast
    * instead.
    */
   public static void reverseGeocodeInto(final Activity activity, final EditText addressEdit,// NOSONAR
                                         final double latitude, final double longitude) {
      // Turned on before the task starts and turned off again in onComplete, whatever the outcome.
      activity.setProgressBarIndeterminateVisibility(true);
      new BackgroundTask() {
         @Override
         public Object compute() throws IOException {
            return reverseGeocode();
         }

         public String reverseGeocode() throws IOException {
            Geocoder geocoder = new Geocoder(activity);
            // Asks the geocoder for at most one result.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if ((addresses != null) && (!addresses.isEmpty())) {
               return PlaceholderFormatter.formatAddress(addresses.get(0), null);
            }
            return null;
         }

         @Override
         protected void onComplete() {
            // Checked before touching the activity's views, because the task may complete after
            // the activity has started finishing.
            if (!activity.isFinishing()) {
               activity.setProgressBarIndeterminateVisibility(false);
            }
            // Anything thrown inside this block, including what getResult may raise, is logged at
            // FINE and reported with a toast rather than propagated.
            try {
               String address = (String) getResult();
               if ((address != null) && (!activity.isFinishing())) {
                  addressEdit.setText(address);
               }
            } catch (Throwable e) {// NOSONAR
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.log(Level.FINE, "Could not load address", e);
               }
               Toast.makeText(activity, R.string.no_address_found, Toast.LENGTH_SHORT). show();
            }
         }
      }.start();
   }

   /**
    * Returns a raw list of ActionSummary entries, with triggers first and then conditions, each
    * group in the iteration order of its map. Entries with the same name or coordinates are not
    * merged, and the list is empty when neither map holds a location item.
    */
   public static ArrayList collectNamedItems() {
      ArrayList summaries = new ArrayList();
      ActionManagerService actionManagerService = ActionManagerServiceHolder.instance.getService();

      Map<String, Trigger> triggers = actionManagerService.getTriggers();
      for (Trigger trigger : triggers.values()) {
         if (trigger instanceof LocationTrigger) {
            LocationTrigger locTrigger = (LocationTrigger) trigger;
            summaries.add(new ActionSummary(locTrigger.getLocationName(), locTrigger.getLatitude(), locTrigger
                  .getLongitude(), locTrigger.getRadius()));
         }
      }

      Map<String, Condition> conditions = actionManagerService.getConditions();
      for (Condition condition : conditions.values()) {
         if (condition instanceof LocationCondition) {
            LocationCondition locCondition = (LocationCondition) condition;
            summaries.add(new ActionSummary(locCondition.getLocationName(), locCondition.getLatitude(),
                  locCondition.getLongitude(), locCondition.getRadius()));
         }
      }
      return summaries;
   }
}
