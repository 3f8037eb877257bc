/*
 * Stand-in for the downloader plug-in's licence-result listener (served by no registry): the
 * licensing service answers a check through a(...).
 */
package com.unity3d.plugin.downloader.c;

public abstract class e {
  public abstract void a(int responseCode, String signedData, String signature);
}
