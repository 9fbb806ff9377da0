/*
 * Sets a camera preview's display rotation and reports the camera count and camcorder quality
 * profiles. When SDK_INT is above 8, each method reads the newer platform camera APIs through
 * reflection; on older levels, or when reflection throws, it uses fixed fallback values. The
 * methods share no state beyond the logger, and they can be called in any order. The profile map
 * and the name map use the same integer quality constants as keys, so a caller can pair each
 * profile with its label by key.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.os.Build;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class CameraUtils {

  @NonNls private static final Logger LOGGER = Logger.getLogger(CameraUtils.class.getName());

  private CameraUtils() {
    super();
  }

  /**
   * Works out the angle for Camera.setDisplayOrientation from three things: the camera's mounted
   * orientation, whether it faces the front, and the current display rotation. It then applies
   * that angle to camera directly.
   */
  public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
    int degrees;
    int cameraDegrees;
    boolean cameraIsMirrored;
    if (Build.VERSION.SDK_INT > 8) {
      try {
        // CameraInfo is created reflectively and filled in place by the static getCameraInfo,
        // which is why the invoke target is null.
        Class cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
        Object cameraInfo = cameraInfoClass.newInstance();

        Method getCameraInfoMethod = ReflectionUtils.findMethod(android.hardware.Camera.class, "getCameraInfo", int.class, cameraInfoClass);
        getCameraInfoMethod.invoke(null, cameraId, cameraInfo);
        cameraIsMirrored = ((Integer)cameraInfoClass.getField("facing").get(cameraInfo)) == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraDegrees = (Integer)cameraInfoClass.getField("orientation").get(cameraInfo);
      }
      catch (Exception e) {
        if (LOGGER.isLoggable(Level.SEVERE)) {
          LOGGER.log(Level.SEVERE, "Could not determine camera properties", e);
        }

        // Fallback: camera id 1 is taken as the front camera, and its orientation is assumed to be
        // 0 degrees.
        cameraIsMirrored = cameraId == 1;
        cameraDegrees = 0;
      }
    }
    else {
      cameraIsMirrored = cameraId == 1;
      cameraDegrees = 0;
    }

    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
      default:
        degrees = 0;
        break;
    }

    int result;
    // Mirrored cameras add the two angles and then negate the sum modulo 360 to undo the mirror.
    // For example, orientation 270 with the display at 0 gives 270, then (360-270)%360 = 90.
    if (cameraIsMirrored) {
      result = (cameraDegrees + degrees) % 360;
      result = (360 - result) % 360;
    }
    else {
      // Back cameras subtract the display rotation, and the +360 keeps the operand non-negative.
      // For example, orientation 90 with the display at 270 gives (90-270+360)%360 = 180.
      result = (cameraDegrees - degrees + 360) % 360;
    }
    camera.setDisplayOrientation(result);
  }

  /**
   * Starts at 1, so older platform levels, reflection failures and non-Integer results all report
   * a single camera.
   */
  public static int getNumberOfCameras() {
    int numberOfCameras = 1;

    if (Build.VERSION.SDK_INT > 8) {
      try {
        Method getNumberOfCamerasMethod = ReflectionUtils.findMethod(android.hardware.Camera.class, "getNumberOfCameras");
        Object result = getNumberOfCamerasMethod.invoke(null);
        if (result instanceof Integer) {
          numberOfCameras = (Integer)result;
        }
      }
      catch (Exception ex) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Could not get available cameras.", ex);
        }
      }
    }

    return numberOfCameras;
  }

  /**
   * Scans CamcorderProfile's public fields whose names start with QUALITY, skipping the
   * QUALITY_TIME_LAPSE ones. A quality is kept only when hasProfile returns true for cameraId and
   * get returns non-null. Entry order follows getDeclaredFields, which Java does not guarantee.
   */
  public static LinkedHashMap getCamcorderProfiles(int cameraId) {
    LinkedHashMap result;
    if (Build.VERSION.SDK_INT > 8) {
      try {
        result = new LinkedHashMap();

        Method getCameraMethod = ReflectionUtils.findMethod(CamcorderProfile.class, "get", int.class, int.class);
        Method hasProfileMethod = ReflectionUtils.findMethod(CamcorderProfile.class, "hasProfile", int.class, int.class);

        for (Field field : CamcorderProfile.class.getDeclaredFields()) {
          if (Modifier.isPublic(field.getModifiers()) && field.getName().startsWith("QUALITY") && !field.getName().startsWith("QUALITY_TIME_LAPSE")) {
            Object quality = field.get(null);
            Object hasProfileResult = hasProfileMethod.invoke(null, cameraId, quality);
            if (Boolean.TRUE.equals(hasProfileResult)) {
              CamcorderProfile camcorderProfile = (CamcorderProfile) getCameraMethod.invoke(null, cameraId, quality);
              if (camcorderProfile != null) {
                result.put((Integer) quality, camcorderProfile);
              }
            }
          }
        }

        return result;
      }
      catch (Exception ex) {
        // Any exception drops the partly filled map and falls through to the two-entry fallback.
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Could not get available camcorder profiles, using default profiles.", ex);
        }
      }
    }

    // Fallback keys 0 and 1 match the "LOW" and "HIGH" labels in getCamcorderProfileNames'
    // fallback. This path ignores cameraId.
    result = new LinkedHashMap();
    result.put(0, CamcorderProfile.get(0));
    result.put(1, CamcorderProfile.get(1));

    return result;
  }

  /**
   * Uses the same field filter as getCamcorderProfiles but skips the hasProfile check, so this map
   * can hold keys that a camera's profile map lacks.
   */
  public static LinkedHashMap getCamcorderProfileNames() {
    LinkedHashMap result;
    if (Build.VERSION.SDK_INT > 8) {
      try {
        result = new LinkedHashMap();

        for (Field field : CamcorderProfile.class.getDeclaredFields()) {
          if (Modifier.isPublic(field.getModifiers()) && field.getName().startsWith("QUALITY") && !field.getName().startsWith("QUALITY_TIME_LAPSE")) {
            // Drops the 8-character "QUALITY_" prefix and turns underscores into spaces, so
            // QUALITY_HIGH becomes "HIGH".
            String qualityName = field.getName().substring(8).replace('_', ' ');
            result.put((Integer)field.get(null), qualityName);
          }
        }

        return result;
      }
      catch (Exception ex) {
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.log(Level.FINE, "Could not get available camcorder profiles, using default profile names.", ex);
        }
      }
    }

    result = new LinkedHashMap();
    result.put(0, "LOW");
    result.put(1, "HIGH");

    return result;
  }
}
