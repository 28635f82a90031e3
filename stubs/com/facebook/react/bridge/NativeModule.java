// Stand-in for React Native's NativeModule (see README: stubs/); only what this project calls.
package com.facebook.react.bridge;

/**
 * Declares only getName, whereas React Native's NativeModule also declares initialize and
 * invalidate.
 */
public interface NativeModule {
  String getName();
}
