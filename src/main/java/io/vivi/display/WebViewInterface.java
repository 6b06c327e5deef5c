/*
 * Exposes a set of methods to JavaScript running in an Android WebView and forwards each call
 * unchanged to one WebViewInterfaceCallback supplied at construction. Every public method is
 * marked @JavascriptInterface, so the page can call it by name once this object is added to the
 * WebView. The class keeps no state beyond the callback. Return values go straight back to the
 * page, and the socket and player methods let the callback's RemoteException escape. Device
 * commands, boot and power settings, socket traffic and WebRTC player control are all handled by
 * the callback implementation.
 */
package io.vivi.display;

import android.os.RemoteException;
import android.webkit.JavascriptInterface;

public class WebViewInterface {
  /**
   * The contract the host implements; each bridge method below maps to exactly one method here,
   * nearly always of the same name. The command methods return void and take a callbackId from the
   * page instead of returning a result.
   */
  public interface WebViewInterfaceCallback {
    boolean handleLaunchVivi();

    boolean hasLaunchPermission();

    boolean handleLaunchPermissionWindow();

    String handleGetPowerConfig();

    String handleGetVendorInfo();

    String handleCaptureFullscreen();

    void handleSetBackend(String serviceBoxUrl, String anywhereUrl);

    void handleCommandUsb(int[] data, int baudRate, String callbackId);

    void handleCommandV2(int[] data, String address, int port, String callbackId);

    boolean handleStoreBootConfigV2(boolean serviceOnBoot, boolean launchOnBoot);

    String handleGetBootConfig();

    boolean storePowerConfig(String config);

    void ready();

    String getDeviceFingerprint();

    void reload();

    boolean socketConnected() throws RemoteException;

    void socketConnect() throws RemoteException;

    void socketEmit(String event, String data) throws RemoteException;

    void socketClose() throws RemoteException;

    boolean isAndroidTV();

    boolean hasCORSBypass();

    void playerReady() throws RemoteException;

    void webViewUpToDate();

    String handleWebRTCCapture(String playerId);

    void handleWebRTCFreeze(String playerId, boolean freeze);

    void handleWebRTCIceMessage(String playerId, String candidate, int sdpMLineIndex);

    void handleWebRTCPlayerCleanup(String playerId);

    void handleWebRTCPlayerSendDataChannelString(String playerId, String message);

    void handleWebRTCPlayerStart(String playerId, String quadrant);

    void handleWebRTCSdpMessage(String playerId, String sdp);

    void handleWebRTCSetSmoothness(String playerId, double delay);

    void handleWebRTCSetVolume(String playerId, double volume);
  }

  /**
   * Must be non-null, because every bridge call dereferences it without a check.
   */
  private final WebViewInterfaceCallback callback;

  public WebViewInterface(WebViewInterfaceCallback callback) {
    this.callback = callback;
  }

  @JavascriptInterface
  public boolean handleLaunchVivi() {
    return this.callback.handleLaunchVivi();
  }

  @JavascriptInterface
  public boolean handleLaunchPermissionWindow() {
    return this.callback.handleLaunchPermissionWindow();
  }

  @JavascriptInterface
  public boolean hasLaunchPermission() {
    return this.callback.hasLaunchPermission();
  }

  @JavascriptInterface
  public String handleGetPowerConfig() {
    return this.callback.handleGetPowerConfig();
  }

  @JavascriptInterface
  public String handleGetVendorInfo() {
    return this.callback.handleGetVendorInfo();
  }

  @JavascriptInterface
  public String handleCaptureFullscreen() {
    return this.callback.handleCaptureFullscreen();
  }

  @JavascriptInterface
  public void handleSetBackend(String serviceBoxUrl, String anywhereUrl) {
    this.callback.handleSetBackend(serviceBoxUrl, anywhereUrl);
  }

  /**
   * The bridge name differs from its target: the page calls handleStorePowerConfig, which lands in
   * the callback's storePowerConfig.
   */
  @JavascriptInterface
  public boolean handleStorePowerConfig(String config) {
    return this.callback.storePowerConfig(config);
  }

  @JavascriptInterface
  public void handleCommandUsb(int[] data, int baudRate, String callbackId) {
    this.callback.handleCommandUsb(data, baudRate, callbackId);
  }

  @JavascriptInterface
  public void handleCommandV2(int[] data, String address, int port, String callbackId) {
    this.callback.handleCommandV2(data, address, port, callbackId);
  }

  @JavascriptInterface
  public boolean handleStoreBootConfigV2(boolean serviceOnBoot, boolean launchOnBoot) {
    return this.callback.handleStoreBootConfigV2(serviceOnBoot, launchOnBoot);
  }

  @JavascriptInterface
  public String handleGetBootConfig() {
    return this.callback.handleGetBootConfig();
  }

  @JavascriptInterface
  public void ready() {
    this.callback.ready();
  }

  @JavascriptInterface
  public String getDeviceFingerprint() {
    return this.callback.getDeviceFingerprint();
  }

  @JavascriptInterface
  public void reload() {
    this.callback.reload();
  }

  /**
   * The RemoteException declared here, on the other socket methods and on playerReady is not
   * caught, so it propagates out of the JavaScript call.
   */
  @JavascriptInterface
  public boolean socketConnected() throws RemoteException {
    return this.callback.socketConnected();
  }

  @JavascriptInterface
  public void socketConnect() throws RemoteException {
    this.callback.socketConnect();
  }

  @JavascriptInterface
  public void socketEmit(String event, String data) throws RemoteException {
    this.callback.socketEmit(event, data);
  }

  @JavascriptInterface
  public void socketClose() throws RemoteException {
    this.callback.socketClose();
  }

  @JavascriptInterface
  public boolean isAndroidTV() {
    return this.callback.isAndroidTV();
  }

  @JavascriptInterface
  public boolean hasCORSBypass() {
    return this.callback.hasCORSBypass();
  }

  @JavascriptInterface
  public void playerReady() throws RemoteException {
    this.callback.playerReady();
  }

  @JavascriptInterface
  public void webViewUpToDate() {
    this.callback.webViewUpToDate();
  }

  /**
   * The WebRTC calls from here down pass the page's playerId first, and the remaining arguments
   * are forwarded exactly as received.
   */
  @JavascriptInterface
  public String handleWebRTCCapture(String playerId) {
    return this.callback.handleWebRTCCapture(playerId);
  }

  @JavascriptInterface
  public void handleWebRTCFreeze(String playerId, boolean freeze) {
    this.callback.handleWebRTCFreeze(playerId, freeze);
  }

  /**
   * The candidate and sdpMLineIndex arrive as separate primitives, mirroring the ice object that
   * WebRTCPlayer dispatches to the page.
   */
  @JavascriptInterface
  public void handleWebRTCIceMessage(String playerId, String candidate, int sdpMLineIndex) {
    this.callback.handleWebRTCIceMessage(playerId, candidate, sdpMLineIndex);
  }

  @JavascriptInterface
  public void handleWebRTCPlayerCleanup(String playerId) {
    this.callback.handleWebRTCPlayerCleanup(playerId);
  }

  @JavascriptInterface
  public void handleWebRTCPlayerSendDataChannelString(String playerId, String message) {
    this.callback.handleWebRTCPlayerSendDataChannelString(playerId, message);
  }

  /**
   * quadrant is passed through as an opaque string; WebRTCPlayer stores it and returns it from
   * getQuadrant.
   */
  @JavascriptInterface
  public void handleWebRTCPlayerStart(String playerId, String quadrant) {
    this.callback.handleWebRTCPlayerStart(playerId, quadrant);
  }

  /**
   * Returns nothing. In WebRTCPlayer this SDP is treated as an offer, and the answer comes back
   * later through the dispatch callback, not as a return value.
   */
  @JavascriptInterface
  public void handleWebRTCSdpMessage(String playerId, String sdp) {
    this.callback.handleWebRTCSdpMessage(playerId, sdp);
  }

  @JavascriptInterface
  public void handleWebRTCSetSmoothness(String playerId, double delay) {
    this.callback.handleWebRTCSetSmoothness(playerId, delay);
  }

  @JavascriptInterface
  public void handleWebRTCSetVolume(String playerId, double volume) {
    this.callback.handleWebRTCSetVolume(playerId, volume);
  }
}
