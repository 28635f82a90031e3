// Stand-in for React Native's ViewManager (see README: stubs/); only what this project calls.
package com.facebook.react.uimanager

/**
 * Empty here, whereas React Native's ViewManager declares getName and createViewInstance.
 */
abstract class ViewManager<T, C>
