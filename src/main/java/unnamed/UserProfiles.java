/*
 * Reads and writes the user's account and fitness profile in SharedPreferences and rebuilds the
 * fitness model held on the app config from it. Profiles live in the "Perfil_User_OM" store. The
 * default store is read as a fallback and copied across when it holds a user name. Builds flagged
 * sicEdition read a separate login pair instead. Every writeUserProfile call ends by rebuilding
 * the model, so the order of writes in saveUserProfile decides which profile the model reflects.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Date;

public abstract class UserProfiles {

    public static Credentials loadUserProfile() {
        SharedPreferences prefs = Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE);
        Credentials user = readUserProfile(prefs);
        // An empty name in the "Perfil_User_OM" store triggers a read of the default store. A user
        // found there is copied into "Perfil_User_OM"; otherwise the empty profile from the second
        // read is returned.
        if (user.userName == null || user.userName.isEmpty()) {
            prefs = PreferenceStore.getPreferences(PreferenceStore.getDefaultName());
            user = readUserProfile(prefs);
            if (user.userName != null && !user.userName.isEmpty()) {
                writeUserProfile(user, Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE));
            }
        }
        return user;
    }

    public static Credentials readUserProfile(SharedPreferences prefs) {
        if (BuildFlags.sicEdition) {
            return loadSicUser();
        } else {
            // Defaults apply key by key, so missing keys give id -1, empty strings, zeros and
            // false.
            long userID = prefs.getLong("multitrack_userid2", -1L);
            String userURL = prefs.getString("multitrack_user2", "");
            String passURL = prefs.getString("multitrack_pass2", "");
            String nick = prefs.getString("multitrack_nick2", "");
            int sexo = prefs.getInt("multitrack_sexo2", 0);
            float peso = prefs.getFloat("multitrack_peso2", 0.0f);
            float altura = prefs.getFloat("multitrack_altura2", 0.0f);
            // Stored as epoch milliseconds by writeUserProfile; a missing value yields the epoch
            // itself.
            long edad = prefs.getLong("multitrack_edad2", 0L);
            long registro = prefs.getLong("multitrack_registro2", 0L);
            String urlAvatar = prefs.getString("multitrack_url2", "");
            boolean userOK = prefs.getBoolean("multitrack_userok2", false);
            boolean isSic= prefs.getBoolean("multitrack_user_sic", false);
            Credentials user = new Credentials(userID, userURL, passURL, nick, urlAvatar, new Date(edad), sexo, peso, altura, userOK, registro);
            user.setHeartCoef(prefs.getFloat("heartMonitor_coef2", 0.049f));
            user.setSic( isSic);

            // A stored 0 means unset and leaves the Credentials default, while min pulse and
            // VO2max below are copied even when they are 0.
            float sMax = prefs.getFloat("heartMonitor_max_pulso2", 0f);
            if (sMax > 0) user.setMaxPulse( sMax);

            user.setMinPulse( prefs.getFloat("heartMonitor_min_pulso2", 0f));
            user.setVo2Max( prefs.getFloat("heartMonitor_vo2max2", 0f));
            return user;
        }
    }

    public static Credentials loadSicUser() {
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        String userURL = prefs.getString("ign_sic_user", "");
        String passURL = prefs.getString("ign_sic_pass", "");
        // The id, nick and date are fixed; only the login pair comes from storage.
        Credentials user = new Credentials(-1L, userURL, passURL, "SICAMI", "", new Date(), 0, 0, 0, true, 0);
        user.setSic( user.userName != null && !user.userName.isEmpty());
        return user;
    }

    public static void saveUserProfile(Credentials prof) {
        SharedPreferences readPrefs = Aplicacion.instance.getSharedPreferences("Perfil_User_OM", Context.MODE_PRIVATE);
        writeUserProfile(prof, readPrefs);
        Credentials blank = new Credentials(-1L, "", "", "", "", new Date(), 0, 0, 0, false, 0);
        SharedPreferences savePrefs = PreferenceStore.getPreferences(Aplicacion.instance.config.prefsName);
        // The blank profile overwrites the account keys in the config store. This write also
        // rebuilds the model from the blank profile, which is why prof is applied again on the
        // next line.
        writeUserProfile(blank, savePrefs);
        applyFitnessModel(prof, PreferenceStore.getPreferences(PreferenceStore.getDefaultName()));
    }

    public static void writeUserProfile(Credentials prof, SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("multitrack_userid2", prof.userId);
        edit.putString("multitrack_url2", prof.url);
        edit.putString("multitrack_pass2", prof.password);
        edit.putString("multitrack_nick2", prof.nick);
        edit.putString("multitrack_user2", prof.userName);
        edit.putInt("multitrack_sexo2", prof.sex);
        edit.putFloat("multitrack_peso2", prof.weight);
        edit.putFloat("multitrack_altura2", prof.height);
        edit.putLong("multitrack_edad2", prof.birthDate.getTime());
        edit.putBoolean("multitrack_userok2", prof.userOk);
        edit.putBoolean("multitrack_user_sic", prof.isSic());
        edit.putLong("multitrack_registro2", prof.registrationTime);
        edit.putFloat("heartMonitor_max_pulso2", prof.getMaxPulse());
        edit.putFloat("heartMonitor_vo2max2", prof.getVo2Max());
        edit.putFloat("heartMonitor_min_pulso2", prof.getMinPulse());
        edit.putFloat("heartMonitor_coef2", prof.getHeartCoef());
        // apply updates the in-memory values at once and writes to disk in the background.
        edit.apply();

        applyFitnessModel(prof, PreferenceStore.getPreferences(PreferenceStore.getDefaultName()));

    }

    public static void applyFitnessModel(Credentials prof, SharedPreferences prefs) {
        // The first settings load runs before the account is read (Aplicacion.loadAppInfo);
        // the model is built on the reload that follows loadAccount.
        if (prof == null) return;
        float factW = 1;
        String units = prefs.getString("peso_units", "kg");
        // Any unit other than "kg" scales the weight by 0.45359236, so 150 gives about 68.04.
        if (!"kg".equals(units)) factW = 0.45359236f;
        float age = prof.age;
        int sex = prof.sex;
        float weight = prof.weight * factW;
        float maxHR = prof.getMaxPulse();
        // Without a stored maximum, 220 minus age is used, so age 40 gives 180; with age 0 the
        // value stays 0.
        if (maxHR == 0f && age > 0) maxHR = 220f - age;

        String kv_uz = prefs.getString("kv_uz", null);
        float[] UZ = null;
        if (kv_uz != null) {
            // Exactly the first five ';'-separated numbers are used; fewer values throw
            // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
            String[] values = kv_uz.split(";");
            UZ = new float[]{Float.parseFloat(values[0]), Float.parseFloat(values[1]), Float.parseFloat(values[2]), Float.parseFloat(values[3]), Float.parseFloat(values[4])};
        }
        boolean kv_us_hhr = prefs.getBoolean("kv_us_hhr", true);
        float minHR = prof.getMinPulse();
        // Keeps only the fractional part: 0.049 stays 0.049, and 1.25 gives 0.25.
        float frac = (float) (prof.getHeartCoef() - Math.floor(prof.getHeartCoef()));
        float vo2Max = prof.getVo2Max();

        // A positive VO2max selects EnergyCalculator; otherwise ZoneTrend, which takes no VO2max.
        // A sex value of 0 is passed as true.
        if (vo2Max > 0)
            Aplicacion.instance.config.energyModel = new EnergyCalculator(age, weight, maxHR, minHR, sex == 0, vo2Max, frac, UZ, kv_us_hhr);
        else
            Aplicacion.instance.config.energyModel = new ZoneTrend(age, weight, maxHR, minHR, sex == 0, frac, UZ, kv_us_hhr);
        // All three config fields end up referencing the same model instance.
        Aplicacion.instance.config.zoneModel = Aplicacion.instance.config.exitAnimation = Aplicacion.instance.config.energyModel;
    }



}
