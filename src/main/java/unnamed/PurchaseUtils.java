/*
 * Checks the billing purchases held by the task runner for a gold subscription. It also provides a
 * timestamp that prefers the last known location's time. Two license key strings come either from
 * configuration or from built-in values decoded with StringCipher.
 */
package unnamed;

import android.location.Location;

import com.android.billingclient.api.Purchase;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Utility functions for purchase checks.
 */
public abstract class PurchaseUtils {

   /**
    * Check if a gold purchase exists.
    */
   public static boolean hasGoldPurchase() {
      long currentTime = getCurrentTime();

      TaskRunner tr = Aplicacion.instance.getTaskRunner();

      List<Purchase> purchaseList = tr.purchases;

      // Only PURCHASED purchases count. The first one whose SKUs include gold_yearly or
      // gold_monthly returns true; an empty list gives false.
      for (Purchase purchase : purchaseList) {
         int status = purchase.getPurchaseState();
         if (status == Purchase.PurchaseState.PURCHASED) {
            long boughtTime = purchase.getPurchaseTime();
            Periods.between(new PeriodLimits(currentTime), new PeriodLimits(boughtTime)).validate();

            List<String> purchaseSkus = purchase.getSkus();
            for (String productId : purchaseSkus) {
               switch (productId) {
                  case "gold_yearly":
                  case "gold_monthly":
                     return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Return the time of the last known location if available, else system time.
    */
   public static long getCurrentTime() {
      Location loc = LocationService
         .getInstance()
         .lastLocation(true);
      // A location time of 0 is treated as no fix, and the system clock is used instead.
      return loc == null || loc.getTime() == 0
         ? System.currentTimeMillis()
         : loc.getTime();
   }

   /**
    * Return the configured key, or else the built-in one decoded.
    */
   public static String getEncodedKeyA() {
      String key = Aplicacion.instance.config.licenseKey;
      if (key != null && !key.isEmpty()) {
         // An empty configured key counts as unset, the same as null.
         return Aplicacion.instance.config.licenseKey;
      }

      // Both built-in keys are decoded with the same second argument.
      return StringCipher.decode(
         "GwFIFhIuVyMBBgBaCgJ7ED0DESUgMEZ/WCIOFi4wTXgHL1gyOCBdMiYPEiUQKwomMA0dMgQ/VHQfAwwsAjEwAC1WBW8zDGkJEH8PGxATLg0cADkEVU0yBBVDIScQBg8uC18",
         "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy"
      );
   }

   /**
    * Return the second built-in key, decoded.
    */
   public static String getEncodedKeyB() {
      return StringCipher.decode(
         "GwFIFhIuVyMBBgBaCgJ7ED0DESUgMEZ/WCIOFi4zX1dYX14yAiMeClEiDjIyP0MmVw4fJVo7TXR6IgYUZil1EBcFGEUeNhcLPmx3cFxaUA8SOgoVDB1TJTc",
         "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy"
      );
   }
}
