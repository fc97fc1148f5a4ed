/*
 * Inherits MultiDexApplication unchanged, so multidex support is its only setup.
 */
package com.bradero.game;

import androidx.multidex.MultiDexApplication;

public class Application extends MultiDexApplication {
}
