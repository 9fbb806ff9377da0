/*
 * Reduces an Android SignalStrength to one integer level. From API level 14 it first calls
 * getAsuLevel by reflection and returns an Integer result directly. The first exception there
 * clears a static flag, so reflection is not tried again in this process. Otherwise GSM readings
 * return the raw GSM signal strength. CDMA readings map dBm and Ec/Io, and EVDO dBm and SNR, onto
 * the 16/8/4/2/1 scale, with 99 below the lowest step, and keep the smaller level of each pair.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.os.Build;
import android.telephony.SignalStrength;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class SignalStrengthUtils {

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(SignalStrengthUtils.class.getName());

    /**
     * Once reflection throws, this stays false for the life of the process.
     */
    private static boolean asuSupported = true;

    private SignalStrengthUtils() {
    }

    public static int getSignalLevel(SignalStrength signalStrength) {
        if (asuSupported && (Build.VERSION.SDK_INT >= 14)) {
            try {
                Method getAsuLevelMethod = ReflectionUtils.findDeclaredMethod(signalStrength.getClass(), "getAsuLevel");
                Object asuLevel = getAsuLevelMethod.invoke(signalStrength);
                // A non-Integer return falls through to the manual computation without clearing
                // the flag.
                if (asuLevel instanceof Integer) {
                    return (Integer) asuLevel;
                }
            } catch (Exception e) {
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Could not get asu level", e);
                }
                asuSupported = false;
            }
        }

        int level;
        if (signalStrength.isGsm()) {
            level = getGsmLevel(signalStrength);
        } else {
            level = getCdmaLevel(signalStrength);
            int evdoLevel = getEvdoLevel(signalStrength);
            // The smaller of the CDMA and EVDO levels is used. Example: CDMA 8 and EVDO 4 give 4;
            // CDMA 2 and EVDO 99 keep 2.
            if (evdoLevel != 0) {
                if (level == 0) {
                    level = evdoLevel;
                } else {
                    if (level >= evdoLevel) {
                        level = evdoLevel;
                    }
                }
            }
        }
        return level;
    }

    public static int getGsmLevel(SignalStrength signalStrength) {
        return signalStrength.getGsmSignalStrength();
    }

    public static int getCdmaLevel(SignalStrength signalStrength) {
        final int cdmaDbm = signalStrength.getCdmaDbm();
        final int cdmaEcio = signalStrength.getCdmaEcio();
        int levelDbm;
        int levelEcio;

        // Each step checks a lower bound. Example: -85 dBm fails -82 but meets -90, giving 4;
        // anything below -100 gives 99.
        if (cdmaDbm >= -75) {
            levelDbm = 16;
        } else if (cdmaDbm >= -82) {
            levelDbm = 8;
        } else if (cdmaDbm >= -90) {
            levelDbm = 4;
        } else if (cdmaDbm >= -95) {
            levelDbm = 2;
        } else if (cdmaDbm >= -100) {
            levelDbm = 1;
        } else {
            levelDbm = 99;
        }

        if (cdmaEcio >= -90) {
            levelEcio = 16;
        } else if (cdmaEcio >= -100) {
            levelEcio = 8;
        } else if (cdmaEcio >= -115) {
            levelEcio = 4;
        } else if (cdmaEcio >= -130) {
            levelEcio = 2;
        } else if (cdmaEcio >= -150) {
            levelEcio = 1;
        } else {
            levelEcio = 99;
        }

        // The smaller level wins, so a 99 from one reading is replaced by the other reading's
        // level. Example: dBm level 8 and Ec/Io level 2 give 2.
        return (levelDbm >= levelEcio) ? levelEcio : levelDbm;
    }

    public static int getEvdoLevel(SignalStrength signalStrength) {
        final int evdoDbm = signalStrength.getEvdoDbm();
        int evdoSnr = signalStrength.getEvdoSnr();
        int levelEvdoDbm;
        int levelEvdoSnr;

        if (evdoDbm >= -65) {
            levelEvdoDbm = 16;
        } else if (evdoDbm >= -75) {
            levelEvdoDbm = 8;
        } else if (evdoDbm >= -85) {
            levelEvdoDbm = 4;
        } else if (evdoDbm >= -95) {
            levelEvdoDbm = 2;
        } else if (evdoDbm >= -105) {
            levelEvdoDbm = 1;
        } else {
            levelEvdoDbm = 99;
        }

        // Example: SNR 5 meets >= 5 but not >= 6, giving 4; 0 or below gives 99.
        if (evdoSnr >= 7) {
            levelEvdoSnr = 16;
        } else if (evdoSnr >= 6) {
            levelEvdoSnr = 8;
        } else if (evdoSnr >= 5) {
            levelEvdoSnr = 4;
        } else if (evdoSnr >= 3) {
            levelEvdoSnr = 2;
        } else if (evdoSnr >= 1) {
            levelEvdoSnr = 1;
        } else {
            levelEvdoSnr = 99;
        }

        return (levelEvdoDbm >= levelEvdoSnr) ? levelEvdoSnr : levelEvdoDbm;
    }


}
