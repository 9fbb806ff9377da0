/*
 * Snapshot of ActivityManager.RunningTaskInfo copied into plain public fields. Its equals and
 * hashCode are based on all seven fields, so two snapshots of an unchanged task compare equal.
 */
package ch.talnofen.pgam.androidautomagic.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.graphics.Bitmap;

public class RunningTask {

  public int id;
  public ComponentName baseActivity;
  public ComponentName topActivity;
  public Bitmap thumbnail;
  public CharSequence description;
  public int numActivities;
  public int numRunning;

  /**
   * Copies field by field when constructed, so later changes to runningTaskInfo do not show up
   * here.
   */
  public RunningTask(ActivityManager.RunningTaskInfo runningTaskInfo) {
    id = runningTaskInfo.id;
    baseActivity = runningTaskInfo.baseActivity;
    topActivity = runningTaskInfo.topActivity;
    thumbnail = runningTaskInfo.thumbnail;
    description = runningTaskInfo.description;
    numActivities = runningTaskInfo.numActivities;
    numRunning = runningTaskInfo.numRunning;
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
    // RunningTask.
    if (o == null || getClass() != o.getClass()) return false;

    RunningTask that = (RunningTask) o;

    if (id != that.id) return false;
    if (numActivities != that.numActivities) return false;
    if (numRunning != that.numRunning) return false;
    // Object fields are compared null-safely: two nulls count as equal, and null against non-null
    // does not.
    if (baseActivity != null ? !baseActivity.equals(that.baseActivity) : that.baseActivity != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null) return false;
    if (thumbnail != null ? !thumbnail.equals(that.thumbnail) : that.thumbnail != null) return false;
    if (topActivity != null ? !topActivity.equals(that.topActivity) : that.topActivity != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Each field is folded in with a multiplier of 31, and null fields add 0. Example: id 1, all
    // four object fields null, numActivities 2 and numRunning 1 gives 31^4 = 923521, then
    // 28629153, then 887503744. Because the fields are public and mutable, changing one after the
    // object is stored in a hash-based collection makes it unfindable there.
    int result = id;
    result = 31 * result + (baseActivity != null ? baseActivity.hashCode() : 0);
    result = 31 * result + (topActivity != null ? topActivity.hashCode() : 0);
    result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + numActivities;
    result = 31 * result + numRunning;
    return result;
  }

  @Override
  public String toString() {
    return "RunningTask{" +
           "id=" + id +
           ", baseActivity=" + baseActivity +
           ", topActivity=" + topActivity +
           ", thumbnail=" + thumbnail +
           ", description=" + description +
           ", numActivities=" + numActivities +
           ", numRunning=" + numRunning +
           '}';
  }
}
