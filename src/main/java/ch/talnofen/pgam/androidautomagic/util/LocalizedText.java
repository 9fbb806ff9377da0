/*
 * Holds a fixed table of display labels, in English and German, for string keys such as enum-style
 * names, Android intent action names and numbered weather keys. The static initializer fills two
 * parallel maps through register. For German, register stores either the given text or the English
 * label when the German text is null or empty. translate looks a key up in the map chosen by the
 * JVM's current default locale and returns the key itself when nothing is found, while
 * hasTranslation reports whether the key is present. Only register writes to the maps, and it puts
 * each key into both, so the two maps always hold the same set of keys.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * All members are static, so callers need no instance; the tables are complete once the JVM has
 * run the static block below.
 */
public class LocalizedText
{

    /**
     * English label per key, and also the source of the German entry whenever no German text was
     * given. The map is raw-typed, so translate casts each value back to String; that holds
     * because only register's String parameters are ever stored.
     */
    private static LinkedHashMap englishStrings;

    /**
     * German label per key. It has an entry for every key in englishStrings, with the English
     * label copied in where the German text was missing, so a German lookup never misses a key
     * that the English table has.
     */
    private static LinkedHashMap germanStrings;

    /**
     * Runs once when the class is initialized, before translate, hasTranslation or isGermanLocale
     * can execute, so every lookup sees the full tables.
     */
    static
    {
        // Both maps must exist before the first register call below, because register puts into
        // them directly. Moving these assignments after any register line would fail class
        // initialization with a NullPointerException.
        englishStrings = new LinkedHashMap();
        germanStrings = new LinkedHashMap();

        // Keys are matched by exact, case-sensitive map lookup, so a caller must build the same
        // string, e.g. "LocationProvider.gps". Registering an existing key again replaces both
        // labels, while the key keeps its first position in each LinkedHashMap's insertion order.
        register("LocationProvider.network", "Network", "Netzwerk");
        register("LocationProvider.passive", "Passive", "Passiv");
        register("LocationProvider.gps", "GPS", "GPS");

        register("SoundType.ALARM", "Alarm", "Alarm");
        register("SoundType.NOTIFICATION", "Notification", "Benachrichtigung");
        register("SoundType.RINGTONE", "Ringtone", "Klingelton");

        register("RingerMode.NORMAL", "Normal", "Normal");
        register("RingerMode.SILENT", "Silent", "Lautlos");
        register("RingerMode.VIBRATE", "Vibrate", "Vibrieren");

        // The text is the same in both languages here, so German readers see these labels
        // unchanged; the German map still gets its own entry through the non-empty branch of
        // register.
        register("vibrate_pattern_1", "Pattern 1 (-)", "Pattern 1 (-)");
        register("vibrate_pattern_2", "Pattern 2 (-- --)", "Pattern 2 (-- --)");
        register("vibrate_pattern_3", "Pattern 3 (----)", "Pattern 3 (----)");
        register("vibrate_pattern_4", "Pattern 4 (.)", "Pattern 4 (.)");
        register("vibrate_pattern_5", "Pattern 5 (..)", "Pattern 5 (..)");
        register("vibrate_pattern_6", "Pattern 6 (...)", "Pattern 6 (...)");
        register("vibrate_pattern_7", "Pattern 7 (....)", "Pattern 7 (....)");
        register("vibrate_pattern_8", "Pattern 8 (.....)", "Pattern 8 (.....)");
        
        register("CalendarRepeatType.ONE_TIME", "One Time", "Einmalig");
        // Three different keys share the label Monthly in both languages, so the translated text
        // alone cannot tell these repeat types apart; only the key identifies them.
        register("CalendarRepeatType.MONTHLY_WEEKDAY_FROM_BEGIN", "Monthly", "Monatlich");
        register("CalendarRepeatType.MONTHLY_WEEKDAY_FROM_END", "Monthly", "Monatlich");
        register("CalendarRepeatType.MONTHLY_DAY", "Monthly", "Monatlich");
        register("CalendarRepeatType.YEARLY", "Yearly", "Jährlich");

        register("AudioStreamType.ALARM", "Alarm", "Alarm");
        register("AudioStreamType.DTMF", "DTMF", "DTMF");
        register("AudioStreamType.MUSIC", "Music", "Medien");
        register("AudioStreamType.NOTIFICATION", "Notification", "Benachrichtigung");
        register("AudioStreamType.RING", "Ring", "Klingelton");
        register("AudioStreamType.SYSTEM", "System", "System");
        register("AudioStreamType.VOICE_CALL", "Voice Call", "Sprachanruf");

        // These keys are full Android intent action strings rather than Type.CONSTANT names, so a
        // lookup uses the action text as is. An action not listed here comes back from translate
        // as its own label.
        register("android.intent.action.BATTERY_LOW", "becomes Low", "wird tief");
        register("android.intent.action.BATTERY_OKAY", "becomes OK", "wird OK");

        // Storage and battery actions share the English labels becomes Low and becomes OK but
        // differ in German (wird knapp versus wird tief), so each needs its own entry.
        register("android.intent.action.DEVICE_STORAGE_LOW", "becomes Low", "wird knapp");
        register("android.intent.action.DEVICE_STORAGE_OK", "becomes OK", "wird OK");

        // The BECOMES_ variants read as a change, such as becomes lower than, while the plain ones
        // below read as a state, such as lower than. Both sets are kept, so each condition kind
        // has its own wording.
        register("BatteryLevelCondition.BECOMES_LOWER_THAN", "becomes lower than", "wird kleiner als");
        register("BatteryLevelCondition.BECOMES_HIGHER_THAN", "becomes higher than", "wird grösser als");
        register("BatteryLevelCondition.BECOMES_EQUAL", "becomes equal to", "wird gleich");

        register("BatteryLevelCondition.LOWER_THAN", "lower than", "kleiner als");
        register("BatteryLevelCondition.HIGHER_THAN", "higher than", "grösser als");
        // EQUAL shows as exactly, not equal to, unlike BECOMES_EQUAL above; the same split is used
        // for the volume and signal strength conditions.
        register("BatteryLevelCondition.EQUAL", "exactly", "genau");

        register("AudioVolumeCondition.BECOMES_LOWER_THAN", "becomes lower than", "wird kleiner als");
        register("AudioVolumeCondition.BECOMES_HIGHER_THAN", "becomes higher than", "wird grösser als");
        register("AudioVolumeCondition.BECOMES_EQUAL", "becomes equal to", "wird gleich");

        register("AudioVolumeCondition.LOWER_THAN", "lower than", "kleiner als");
        register("AudioVolumeCondition.HIGHER_THAN", "higher than", "grösser als");
        register("AudioVolumeCondition.EQUAL", "exactly", "genau");

        register("android.intent.action.ACTION_POWER_CONNECTED", "Connected", "Angeschlossen");
        register("android.intent.action.ACTION_POWER_DISCONNECTED", "Disconnected", "Entfernt");

        register("android.intent.action.MEDIA_BAD_REMOVAL", "Bad Removal", "Fehlerhafte Entfernung");
        register("android.intent.action.MEDIA_CHECKING", "Checking", "Prüfung");
        register("android.intent.action.MEDIA_EJECT", "Eject prepare", "Auswurf Vorbereitung");
        register("android.intent.action.MEDIA_MOUNTED", "Mounted", "Neu Verfügbar");
        register("android.intent.action.MEDIA_NOFS", "No Filesystem", "Kein Dateisystem");
        register("android.intent.action.MEDIA_REMOVED", "Removed", "Entfernt");
        register("android.intent.action.MEDIA_SCANNER_FINISHED", "Media Scanner finished", "Medien Scanner beendet");
        register("android.intent.action.MEDIA_SCANNER_SCAN_FILE", "Media Scanner scans file", "Medien Scanner liest Datei");
        register("android.intent.action.MEDIA_SCANNER_STARTED", "Media Scanner started", "Medien Scanner gestartet");
        register("android.intent.action.MEDIA_SHARED", "Filesystem shared", "Dateisystem freigegeben");
        register("android.intent.action.MEDIA_UNMOUNTABLE", "Unmountable", "Nicht lesbar");
        register("android.intent.action.MEDIA_UNMOUNTED", "Unmounted", "Ausgeworfen");

        register("android.intent.action.PACKAGE_ADDED", "Added", "Hinzugefügt");
        register("android.intent.action.PACKAGE_CHANGED", "Changed", "Verändert");
        register("android.intent.action.PACKAGE_DATA_CLEARED", "Data cleared", "Daten gelöscht");
        register("android.intent.action.PACKAGE_FIRST_LAUNCH", "First launch", "Erster Start");
        register("android.intent.action.PACKAGE_NEEDS_VERIFICATION", "Needs verification", "Verifikation nötig");
        register("android.intent.action.PACKAGE_REPLACED", "Replaced", "Ersetzt");
        register("android.intent.action.PACKAGE_RESTARTED", "Restarted", "Neu gestartet");
        // PACKAGE_REMOVED, MEDIA_REMOVED and ACTION_POWER_DISCONNECTED all show as Entfernt in
        // German, so only the key separates them.
        register("android.intent.action.PACKAGE_REMOVED", "Removed", "Entfernt");
        register("android.intent.action.PACKAGE_FULLY_REMOVED", "Fully removed", "Komplett entfernt");

        register("android.intent.action.SCREEN_ON", "On", "Ein");
        register("android.intent.action.SCREEN_OFF", "Off", "Aus");

        register("TimeRange.ALL", "All", "Alles");
        register("TimeRange.TODAY", "Today", "Heute");
        register("TimeRange.YESTERDAY", "Yesterday", "Gestern");
        register("TimeRange.THIS_MONTH", "This month", "Dieser Monat");
        register("TimeRange.LAST_MONTH", "Last month", "Letzter Monat");
        register("TimeRange.THIS_WEEK", "This week", "Diese Woche");
        register("TimeRange.LAST_WEEK", "Last week", "Letzte Woche");
        register("TimeRange.THIS_YEAR", "This year", "Dieses Jahr");
        register("TimeRange.LAST_YEAR", "Last year", "Letztes Jahr");

        register("CSVColumnDelimiter.COMMA", "Comma", "Komma");
        register("CSVColumnDelimiter.SEMICOLON", "Semicolon", "Semikolon");
        register("CSVColumnDelimiter.TABULATOR", "Tabulator", "Tabulator");

        // The durations appear only inside the label text; nothing in this class converts a key or
        // label into a time value.
        register("ScreenTimeoutValue.SECONDS_15", "15 Seconds", "15 Sekunden");
        register("ScreenTimeoutValue.SECONDS_30", "30 Seconds", "30 Sekunden");
        register("ScreenTimeoutValue.SECONDS_45", "45 Seconds", "45 Sekunden");
        register("ScreenTimeoutValue.MINUTES_1", "1 Minute", "1 Minute");
        register("ScreenTimeoutValue.MINUTES_2", "2 Minutes", "2 Minuten");
        register("ScreenTimeoutValue.MINUTES_5", "5 Minutes", "5 Minuten");
        register("ScreenTimeoutValue.MINUTES_10", "10 Minutes", "10 Minuten");
        register("ScreenTimeoutValue.NEVER", "Never", "Nie");

        register("DeviceOrientation.FACE_DOWN", "Face down", "Display unten");
        register("DeviceOrientation.FACE_UP", "Face up", "Display oben");
        register("DeviceOrientation.FACE_LEFT", "Face left", "Display links");
        register("DeviceOrientation.FACE_RIGHT", "Face right", "Display rechts");
        register("DeviceOrientation.STANDING_UPRIGHT", "Standing upright", "Aufrecht");
        register("DeviceOrientation.STANDING_UPSIDE_DOWN", "Standing upside-down", "Verkehrt");

        register("UIMode.NORMAL", "Normal", "Normal");
        register("UIMode.DESK", "Desk", "Tisch");
        register("UIMode.CAR", "Car", "Fahrzeug");
        register("UIMode.TV", "TV", "TV");

        register("NightMode.AUTO", "Automatic", "Automatisch");
        register("NightMode.YES", "On", "Ein");
        register("NightMode.NO", "Off", "Aus");

        register("WifiPolicy.ALWAYS", "Always", "Immer");
        register("WifiPolicy.ONLY_WHEN_PLUGGED_IN", "Only when plugged in", "Nur wenn angeschlossen");
        register("WifiPolicy.NEVER", "Never (increases data usage)", "Nie (erhöht den Datenverbrauch)");

        register("InputDialogType.TEXT", "Text", "Text");
        register("InputDialogType.PASSWORD", "Password", "Passwort");
        register("InputDialogType.SINGLE_CHOICE", "Single Choice", "Einfachauswahl");
        register("InputDialogType.MULTI_CHOICE", "Multi Choice", "Mehrfachauswahl");

        register("HTTPContentType.GENERAL_TEXT", "General Text", "Genereller Text");
        register("HTTPContentType.X_WWW_FORM_URLENCODED", "Form", "Formular");

        register("AudioSource.DEFAULT", "Default", "Default");
        register("AudioSource.MIC", "Microphone", "Mikrofon");
        register("AudioSource.VOICE_UPLINK", "Voice uplink", "Anruf ausgehend");
        register("AudioSource.VOICE_DOWNLINK", "Voice downlink", "Anruf eingehend");
        register("AudioSource.VOICE_CALL", "Voice call", "Anruf");
        register("AudioSource.CAMCORDER", "Camcorder", "Camcorder");
        register("AudioSource.VOICE_RECOGNITION", "Voice recognition", "Spracherkennung");

        register("SoundLevelSensitivity.VERY_LOW", "Very low", "Sehr niedrig");
        register("SoundLevelSensitivity.LOW", "Low", "Niedrig");
        register("SoundLevelSensitivity.MEDIUM", "Medium", "Mittel");
        register("SoundLevelSensitivity.HIGH", "High", "Hoch");
        register("SoundLevelSensitivity.VERY_HIGH", "Very high", "Sehr hoch");

        register("LightLevelSensitivity.VERY_LOW", "Very low", "Sehr niedrig");
        register("LightLevelSensitivity.LOW", "Low", "Niedrig");
        register("LightLevelSensitivity.MEDIUM", "Medium", "Mittel");
        register("LightLevelSensitivity.HIGH", "High", "Hoch");
        register("LightLevelSensitivity.VERY_HIGH", "Very high", "Sehr hoch");

        register("AudioEncoder.AMR_NB", "AMR NB (Low quality)", "AMR NB (Tiefe Qualität)");
        register("AudioEncoder.AMR_WB", "AMR WB (Medium quality)", "AMR WB (Mittlere Qualität)");
        register("AudioEncoder.AAC", "AAC (High quality)", "AAC (Hohe Qualität)");

        register("OffsetType.BEFORE", "before", "vor");
        register("OffsetType.AFTER", "after", "nach");

        // Weather keys end in a number, and lookup uses the full text, e.g. "WeatherCode.113". A
        // caller holding just the number must add the WeatherCode. prefix exactly as written here.
        register("WeatherCode.113", "Clear/Sunny", "Klar/Sonnig");
        register("WeatherCode.116", "Partly Cloudy", "Teilweise bewölkt");
        register("WeatherCode.119", "Cloudy", "Bewölkt");
        register("WeatherCode.122", "Overcast", "Bedeckt");
        register("WeatherCode.143", "Mist", "Nebel");
        register("WeatherCode.176", "Patchy rain", "Leichter Regen");
        register("WeatherCode.179", "Patchy snow", "Leichter Schneefall");
        register("WeatherCode.182", "Patchy sleet", "Leichter Schneeregen");
        register("WeatherCode.185", "Patchy freezing drizzle", "Leichter Nieselregen");
        register("WeatherCode.200", "Thundery outbreaks", "Gewitterregen");
        register("WeatherCode.227", "Blowing snow", "Schneetreiben");
        register("WeatherCode.230", "Blizzard", "Schneesturm");
        register("WeatherCode.248", "Fog", "Nebel");
        register("WeatherCode.260", "Freezing fog", "Eisnebel");
        register("WeatherCode.263", "Patchy light drizzle", "Leichter Nieselregen");
        register("WeatherCode.266", "Light drizzle", "Leichter Nieselregen");
        register("WeatherCode.281", "Freezing drizzle", "Gefrierender Nieselregen");
        register("WeatherCode.284", "Heavy freezing drizzle", "Starker gefrierender Nieselregen");
        register("WeatherCode.293", "Patchy light rain", "Leichter Regen");
        register("WeatherCode.296", "Light rain", "Leichter Regen");
        register("WeatherCode.299", "Moderate rain at times", "Zeitweise Regen");
        register("WeatherCode.302", "Moderate rain", "Regen");
        register("WeatherCode.305", "Heavy rain at times", "Zeitweise starker Regen");
        register("WeatherCode.308", "Heavy rain", "Starker Regen");
        register("WeatherCode.311", "Light freezing rain", "Leichter Eisregen");
        register("WeatherCode.314", "Moderate or Heavy freezing rain", "Starker Eisregen");
        register("WeatherCode.317", "Light sleet", "Leichter Schneefall");
        register("WeatherCode.320", "Moderate or heavy sleet", "Starker Eisregen");
        register("WeatherCode.323", "Patchy light snow", "Leichter Schneefall");
        register("WeatherCode.326", "Light snow", "Leichter Schneefall");
        // From here on the German argument is empty, so register stores the English label in the
        // German map too. Under a German locale, translate("WeatherCode.329") returns Patchy
        // moderate snow, and hasTranslation reports true for that key.
        register("WeatherCode.329", "Patchy moderate snow", "");
        register("WeatherCode.332", "Moderate snow", "");
        register("WeatherCode.335", "Patchy heavy snow", "");
        register("WeatherCode.338", "Heavy snow", "");
        register("WeatherCode.350", "Ice pellets", "");
        register("WeatherCode.353", "Light rain shower", "");
        register("WeatherCode.356", "Moderate or heavy rain shower", "");
        register("WeatherCode.359", "Torrential rain shower", "");
        register("WeatherCode.362", "Light sleet showers", "");
        register("WeatherCode.365", "Moderate or heavy sleet showers", "");
        register("WeatherCode.368", "Light snow showers", "");
        register("WeatherCode.371", "Moderate or heavy snow showers", "");
        register("WeatherCode.374", "Light showers of ice pellets", "");
        register("WeatherCode.377", "Moderate or heavy showers of ice pellets", "");
        register("WeatherCode.386", "Patchy light rain in area with thunder", "");
        register("WeatherCode.389", "Moderate or heavy rain in area with thunder", "");
        register("WeatherCode.392", "Patchy light snow in area with thunder", "");
        register("WeatherCode.395", "Moderate or heavy snow in area with thunder", "");

        register("DayOffset.TODAY", "Today", "Heute");
        register("DayOffset.TOMORROW", "Tomorrow", "Morgen");
        register("DayOffset.IN2DAYS", "In two days", "In zwei Tagen");
        register("DayOffset.IN3DAYS", "In three days", "In drei Tagen");

        register("AudioManagerMode.NORMAL", "Normal", "Normal");
        register("AudioManagerMode.RINGTONE", "Ringtone", "Klingelton");
        register("AudioManagerMode.IN_CALL", "In Call", "Telefonanruf");

        register("PhoneServiceState.IN_SERVICE", "In Service", "In Betrieb");
        register("PhoneServiceState.OUT_OF_SERVICE", "Out of Service", "Ausser Betrieb");
        register("PhoneServiceState.EMERGENCY_ONLY", "Emergency Only", "Nur Notruf");
        register("PhoneServiceState.POWER_OFF", "Power Off", "Ausgeschaltet");

        register("PhoneSignalStrengthCondition.LOWER_THAN", "lower than", "kleiner als");
        register("PhoneSignalStrengthCondition.HIGHER_THAN", "higher than", "grösser als");
        register("PhoneSignalStrengthCondition.EQUAL", "exactly", "genau");

        register("BluetoothDeviceProfile.HEADSET", "Headset", "Headset");
        // Profile names without a German equivalent are repeated word for word as the German text.
        // That text is stored as given, not through the empty-text fallback.
        register("BluetoothDeviceProfile.A2DP", "Advanced Audio Distribution", "Advanced Audio Distribution");
        register("BluetoothDeviceProfile.HEALTH", "Health", "Health");
        register("BluetoothDeviceProfile.INPUT_DEVICE", "Input Device", "Eingabegerät");
        register("BluetoothDeviceProfile.PAN", "Personal Area Network", "Personal Area Network");
        register("BluetoothDeviceProfile.PBAP", "Phone Book Access", "Telefonbuch Zugriff");

        register("AudioPlayerAction.LAUNCH", "Launch", "Öffnen");
        register("AudioPlayerAction.PREVIOUS", "Previous", "Zurück");
        register("AudioPlayerAction.NEXT", "Next", "Weiter");
        register("AudioPlayerAction.TOGGLE_PAUSE", "Play/Pause", "Play/Pause");
        register("AudioPlayerAction.PAUSE", "Pause", "Pause");
        register("AudioPlayerAction.STOP", "Stop", "Stopp");
        register("AudioPlayerAction.CYCLE_REPEAT", "Cycle Repeat", "Wiederholung umschalten");
        register("AudioPlayerAction.TOGGLE_SHUFFLE", "Toggle Shuffle", "Zufallswiedergabe umschalten");

        register("CompassType.PERIODIC", "Periodic", "Periodisch");
        register("CompassType.ON_CHANGE", "On Change", "Bei Änderung");
        register("CompassType.RELATIVE_SECTORS", "On Relative Sector Change", "Bei relativer Sektoränderung");

        register("NotificationIcon.BATTERY", "Battery", "Batterie");
        register("NotificationIcon.CAR", "Car", "Fahrzeug");
        register("NotificationIcon.CLOCK", "Clock", "Uhr");
        register("NotificationIcon.CLOUD", "Cloud", "Wolke");
        register("NotificationIcon.FACTORY", "Factory", "Fabrik");
        register("NotificationIcon.FLASH", "Flash", "Blitz");
        register("NotificationIcon.GLOBE", "Globe", "Globus");
        register("NotificationIcon.GRID", "Grid", "Gitter");
        register("NotificationIcon.GROUP", "Group", "Gruppe");
        register("NotificationIcon.HEADSET", "Headset", "Headset");
        register("NotificationIcon.HEART", "Heart", "Herz");
        register("NotificationIcon.HOUSE", "House", "Haus");
        register("NotificationIcon.INFO", "Information", "Information");
        register("NotificationIcon.LABELS", "Labels", "Label");
        register("NotificationIcon.LIGHTBULB", "Lightbulb", "Glühlampe");
        register("NotificationIcon.LOCKED", "Locked", "Gesperrt");
        register("NotificationIcon.MAIL", "Mail", "Mail");
        register("NotificationIcon.MAP", "Map", "Karte");
        register("NotificationIcon.MICROPHONE", "Microphone", "Mikrofon");
        register("NotificationIcon.NOTIFICATION", "Notification", "Notifikation");
        register("NotificationIcon.PERSON", "Person", "Person");
        register("NotificationIcon.QUESTION", "Question", "Frage");
        register("NotificationIcon.SOUND_OFF", "Sound Off", "Sound Aus");
        register("NotificationIcon.SOUND_ON", "Sound On", "Sound An");
        register("NotificationIcon.STAR_EMPTY", "Star Empty", "Stern leer");
        register("NotificationIcon.STAR_FULL", "Star Full", "Stern voll");
        register("NotificationIcon.STAR_HALF_FULL", "Star Half-Full", "Stern halb voll");
        register("NotificationIcon.THUMB_DOWN", "Thumb Down", "Daumen runter");
        register("NotificationIcon.THUMB_UP", "Thumb Up", "Daumen hoch");
        register("NotificationIcon.UNLOCKED", "Unlocked", "Entsperrt");
        register("NotificationIcon.WAND", "Wand", "Zauberstab");
        register("NotificationIcon.WARN", "Warning", "Warnung");
        // Number and letter icons use the same symbol in both languages.
        register("NotificationIcon.NUMBER_ONE", "1", "1");
        register("NotificationIcon.NUMBER_TWO", "2", "2");
        register("NotificationIcon.NUMBER_THREE", "3", "3");
        register("NotificationIcon.CHAR_A", "A", "A");
        register("NotificationIcon.CHAR_B", "B", "B");
        register("NotificationIcon.CHAR_C", "C", "C");

        register("InexactInterval.MINUTES_15", "15 Minutes", "15 Minuten");
        register("InexactInterval.MINUTES_30", "30 Minutes", "30 Minuten");
        register("InexactInterval.MINUTES_60", "1 Hour", "1 Stunde");
        register("InexactInterval.HOURS_12", "12 Hours", "12 Stunden");
        register("InexactInterval.HOURS_24", "24 Hours", "24 Stunden");

        // UNSPECIFIED is labelled as a reset action rather than as an orientation name.
        register("ScreenOrientation.UNSPECIFIED", "Reset to default", "Auf Default zurücksetzen");
        register("ScreenOrientation.LANDSCAPE", "Landscape", "Landscape");
        register("ScreenOrientation.PORTRAIT", "Portrait", "Portrait");
        register("ScreenOrientation.USER", "User", "User");
        register("ScreenOrientation.BEHIND", "Behind", "Behind");
        register("ScreenOrientation.SENSOR", "Sensor", "Sensor");
        register("ScreenOrientation.NOSENSOR", "Don't use sensor", "Sensor nicht verwenden");

        register("ScreenOrientation.SENSOR_LANDSCAPE", "Sensor Landscape", "Sensor Landscape");
        register("ScreenOrientation.SENSOR_PORTRAIT", "Sensor Portrait", "Sensor Portrait");
        register("ScreenOrientation.REVERSE_LANDSCAPE", "Reverse Landscape", "Reverse Landscape");
        register("ScreenOrientation.REVERSE_PORTRAIT", "Reverse Portrait", "Reverse Portrait");
        register("ScreenOrientation.FULL_SENSOR", "Sensor all orientations", "Sensor alle Orientierungen");
    }

    /**
     * Adds one key to both tables; calling it twice with the same key overwrites the earlier
     * labels in both maps. A null english value would be stored as is, and translate would then
     * return the key, because get yields null for that entry.
     */
    private static void register(@NonNls String key, @NonNls String english, @NonNls String german)
    {
        // The English entry is written whatever the German argument is, so every registered key
        // exists in the English map.
        englishStrings.put(key, english);

        // without a German text the English one is used
        if (german == null || "".equals(german))
        {
            // Example: register("WeatherCode.332", "Moderate snow", "") stores Moderate snow under
            // that key in both maps.
            germanStrings.put(key, english);
        }
        else
        {
            // Any non-empty German text is stored as given, even when it equals the English label.
            germanStrings.put(key, german);
        }
    }

    /**
     * Returns the label for key in the current language, or the key itself when the chosen map has
     * no entry. For a non-null key the result is therefore never null, and unknown keys show up as
     * raw text. Example: with default locale de_CH, translate("RingerMode.SILENT") gives Lautlos;
     * with fr_FR it gives Silent; translate("Foo.BAR") gives Foo.BAR in either.
     */
    @NotNull
    public static String translate(@NonNls @NotNull String key)
    {
        String result;
        // The locale is read on every call, not cached, so changing the JVM default locale changes
        // the results of later calls at once.
        if (isGermanLocale())
        {
            result = (String) germanStrings.get(key);
        }
        else
        {
            result = (String) englishStrings.get(key);
        }

        // Here a missing key cannot be told apart from a label that equals its key; hasTranslation
        // answers that question.
        return result != null ? result : key;
    }

    /**
     * True for any German-language default locale whatever its country: de_DE, de_AT and de_CH all
     * count. Any other language selects the English table.
     */
    public static boolean isGermanLocale()
    {
        return "de".equals(Locale.getDefault().getLanguage());
    }

    /**
     * register fills both maps with the same keys, so the answer does not in practice depend on
     * the locale. It is true for keys whose German text was left empty, because the English label
     * was copied into the German map.
     */
    public static boolean hasTranslation(@NonNls @NotNull String key)
    {
        return isGermanLocale() ? germanStrings.containsKey(key) : englishStrings.containsKey(key);
    }
}
