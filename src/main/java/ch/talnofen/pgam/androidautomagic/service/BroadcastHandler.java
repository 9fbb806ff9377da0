package ch.talnofen.pgam.androidautomagic.service;

import android.content.BroadcastReceiver;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BroadcastHandler {

  /**
   * Intent actions the handler wants to receive.
   */
  @NotNull
  String[] getIntentActions();

  /**
   * Handle a broadcast.
   *
   * @param serviceToUse the service to use
   * @param broadcastReceiver the receiver of the broadcast, may be null
   * @param intent the intent
   */
  boolean handleBroadcast(@NotNull ActionManagerService serviceToUse, @Nullable BroadcastReceiver broadcastReceiver, @NotNull Intent intent);
}
