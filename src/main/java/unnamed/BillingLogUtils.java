/*
 * Builds logging payload objects for billing events and shortens exception text for them. Each
 * method fills builders from the zz classes of play_billing, and every failure is caught, passed
 * to zzc.zzo under the "BillingLogger" tag and turned into a null result. Optional fields are set
 * only when a value is present, and the broadcast name is left out when it equals
 * BROADCAST_ACTION_UNSPECIFIED.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzbj;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzhv;
import com.google.android.gms.internal.play_billing.zzhx;
import com.google.android.gms.internal.play_billing.zzhz;
import com.google.android.gms.internal.play_billing.zzib;
import com.google.android.gms.internal.play_billing.zzic;
import com.google.android.gms.internal.play_billing.zzie;
import com.google.android.gms.internal.play_billing.zzig;
import com.google.android.gms.internal.play_billing.zzil;

public abstract class BillingLogUtils {
    public static final int UNSET_VALUE;

    static {
        UNSET_VALUE = 0;
        // reading the field makes sure BillingVersion is initialized
        int version = BillingVersion.value;
    }

    /**
     * @param input the exception, may be null
     * @return the exception's class name and message, cut to 40 characters
     */
    public static String truncateException(Exception input) {
        try {
            if (input == null) {
                return null;
            }
            // Joins the simple class name and the message through zzbj.zzb with a colon; for an
            // IllegalStateException the prefix alone uses 22 of the 40 characters.
            String substring = input.getClass().getSimpleName() + ":" + zzbj.zzb(input.getMessage());
            int unusedLimit = zzc.zza;
            if (substring.length() > 40) {
                substring = substring.substring(0, 40);
            }
            return substring;
        } catch (Throwable e) {
            zzc.zzo("BillingLogger", "Unable to get truncated exception info", e);
            return null;
        }
    }

    public static zzhx createBillingLogPayload(zzie eventType, int apiMethodName,
                                               com.android.billingclient.api.a result, String extraData,
                                               zzil broadcastName) {
        try {
            zzic resultBuilder = zzig.zzc();
            resultBuilder.zzo(result.c());
            resultBuilder.zzl(result.a());
            // A zero value from result.b() leaves the field unset.
            if (result.b() != 0) {
                resultBuilder.zzm(result.b());
            }
            if (eventType != null) {
                resultBuilder.zzn(eventType);
            }
            if (extraData != null) {
                resultBuilder.zza(extraData);
            }
            zzhv logBuilder = zzhx.zzc();
            logBuilder.zzl(resultBuilder);
            logBuilder.zzp(apiMethodName);
            // Because equals is called on broadcastName, a null name throws inside the try and the
            // method returns null.
            if (!broadcastName.equals(zzil.BROADCAST_ACTION_UNSPECIFIED)) {
                logBuilder.zza(broadcastName);
            }
            return (zzhx) logBuilder.zze();
        } catch (Throwable exception) {
            zzc.zzo("BillingLogger", "Unable to create logging payload", exception);
            return null;
        }
    }

    public static zzib createBroadcastPayload(int broadcastAction, zzil broadcastName) {
        try {
            zzhz broadcastBuilder = zzib.zzc();
            broadcastBuilder.zzo(broadcastAction);
            if (!broadcastName.equals(zzil.BROADCAST_ACTION_UNSPECIFIED)) {
                broadcastBuilder.zza(broadcastName);
            }
            return (zzib) broadcastBuilder.zze();
        } catch (Exception e) {
            zzc.zzo("BillingLogger", "Unable to create logging payload", e);
            return null;
        }
    }
}
